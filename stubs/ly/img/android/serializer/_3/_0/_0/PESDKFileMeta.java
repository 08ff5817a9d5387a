// Stand-in for the IMG.LY SDK's PESDKFileMeta (outside code): when, on which platform and by which SDK version the file was written.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileMeta {
    private Date createdAt;
    private Platform platform;
    private String version;

    public Date getCreatedAt() {
        return createdAt;
    }

    public PESDKFileMeta setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public Platform getPlatform() {
        return platform;
    }

    public PESDKFileMeta setPlatform(Platform platform) {
        this.platform = platform;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public PESDKFileMeta setVersion(String version) {
        this.version = version;
        return this;
    }

    public enum Platform {
        ANDROID("android"), IOS("ios"), HTML5("html5");

        private final String value;

        Platform(String value) {
            this.value = value;
        }

        @JsonValue
        @Override
        public String toString() {
            return value;
        }

        @JsonCreator
        public static Platform fromValue(String value) {
            for (Platform platform : values()) {
                if (platform.value.equals(value)) {
                    return platform;
                }
            }
            throw new IllegalArgumentException(value);
        }
    }
}

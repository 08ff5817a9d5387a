// Stand-in for the IMG.LY SDK's PESDKFileFilterOptions (outside code): the filter identifier and intensity.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileFilterOptions {
    private String identifier;
    private Double intensity;

    public String getIdentifier() {
        return identifier;
    }

    public PESDKFileFilterOptions setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public Double getIntensity() {
        return intensity;
    }

    public PESDKFileFilterOptions setIntensity(double intensity) {
        this.intensity = intensity;
        return this;
    }
}

// Stand-in for the IMG.LY SDK's PESDKFileTrimOptions (outside code): the trim start and end times.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileTrimOptions {
    private Double startTime;
    private Double endTime;

    public Double getStartTime() {
        return startTime;
    }

    public PESDKFileTrimOptions setStartTime(double startTime) {
        this.startTime = startTime;
        return this;
    }

    public Double getEndTime() {
        return endTime;
    }

    public PESDKFileTrimOptions setEndTime(double endTime) {
        this.endTime = endTime;
        return this;
    }
}

/*
 * Contract for writing an animation's frames to a file asynchronously; errors go to the listener
 * and the Future tracks the job.
 */
package app.media4;

import com.altarel.IMP.animation.Animation;

import java.io.File;
import java.util.concurrent.Future;

public interface FrameExporter {

    public Future<?> export(Animation anim, File exportFile, FileErrorListener errorListener);

}

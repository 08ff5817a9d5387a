package app.media4;

/**
 * Average over a fixed window of the most recent samples. windowSize must be positive.
 */
public class RunningAverage {

	private float average;
	private float[] samples;
	private int index;
	private int filled;
	private float sum;
	
	public RunningAverage(int windowSize) {
		samples = new float[windowSize];
		reset();
	}
	
	private int nextIndex(int currentIndex) {
		currentIndex++;
		
		if (currentIndex >= samples.length) {
			return 0;
		}
		
		return currentIndex;
	}
	
	private void fillWith(float f) {
		for (int i = 0; i < samples.length; i++) {
			samples[i] = f;
		}
		
		sum = samples.length * f;
		average = f;
	}

	public boolean isFull() {
		// Counts samples since reset(), but the average is already valid from the first sample.
		return filled >= samples.length;
	}

	public float getAverage() {
		return average;
	}

	public void addSample(float f) {
		// If we're just getting started, prefill the array with the first sample
		if (filled == 0) {
			// Prefilling means the first average equals the first sample. E.g. window 4: 10 gives
			// 10, then 2 gives (3*10+2)/4 = 8.
			fillWith(f);
		}
		
		filled++;
		
		sum = sum - samples[index] + f; // tag out old and tag in new
		average = sum / samples.length; // divide by the number of elements in the array 
		samples[index] = f; // store the new sample
		
		index = nextIndex(index); // bump the index
	}
	
	public void reset() {
		filled = 0;
		index = 0;
		average = 0;
		sum = 0;
	}

}

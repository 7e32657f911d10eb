/*
 * Smooths a stream of floats by taking the median of the last medianLen inputs and returning the
 * moving average of the last meanLen medians; both windows start filled with zeros, so early
 * outputs are pulled toward zero.
 */
package com.pelvobex;

public class MedianMeanFilter {
	private int oldest;
	private int medL;
	private int meanL;
	private int[] index;
	private int[] invIndex;
	private float[] values;
	private float[] meanValues;
	private int center;
	private boolean even;
	private int meanpos;
	private float meanval;
	public MedianMeanFilter(int medianLen, int meanLen) {
		meanL=meanLen;
		medL=medianLen;
		index=new int[medL];
		invIndex=new int[medL];
		values=new float[medL];
		meanValues=new float[meanL];
		for (int i=0;i<medL;i++) {
			values[i]=0;
			invIndex[i]=i;
			index[i]=i;
		}
		//Center for even: lower center
		center=(int)Math.floor((medianLen-1)/2.0);
		meanpos=0;
		oldest=0;
		even=(medianLen%2==0);
	}
	public float filter(float x) {
		// values stays sorted; index maps each circular slot to its sorted position and invIndex
		// does the reverse, so the oldest sample is replaced in place by shifting its neighbours.
		int k=index[oldest];
		//find position in ordered buffer
		while ((k>0)&&(x<values[k-1])) {
			k--;
			values[k+1]=values[k];
			invIndex[k+1]=invIndex[k];
			index[invIndex[k]]++;
		}
		while ((k<medL-1)&&(x>values[k+1])) {
			k++;
			values[k-1]=values[k];
			invIndex[k-1]=invIndex[k];
			index[invIndex[k]]--;
		}
		oldest=(oldest<medL-1) ? oldest+1 : 0;
		int newest=(oldest>0) ? oldest-1 : medL-1;
		index[newest]=k;
		invIndex[k]=newest;
		values[k]=x;
		float v=even ? (values[center]+values[center+1])/2f : values[center];
		meanval+=(v-meanValues[meanpos])/meanL;
		meanValues[meanpos]=v;
		meanpos=(meanpos<meanL-1) ? meanpos+1 : 0;
		return meanval;		
	}
}

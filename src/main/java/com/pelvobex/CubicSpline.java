package com.pelvobex;

/**
 * Natural cubic spline through the points (t[i], v[i]); t must rise. Outside t[0]..t[last] the
 * first or last piece goes on.
 */
public class CubicSpline {
	private float[] t;
	private float[] v;
	// second derivatives at the points, 0 at both ends
	private float[] m;

	public CubicSpline(float[] t, float[] v) {
		this.t = t;
		this.v = v;
		int n = t.length;
		m = new float[n];
		// Tridiagonal system for the inner points, solved by forward elimination and back
		// substitution.
		float[] c = new float[n];
		float[] d = new float[n];
		for (int i = 1; i < n - 1; i++) {
			float h0 = t[i] - t[i-1];
			float h1 = t[i+1] - t[i];
			float rhs = 6 * ((v[i+1] - v[i]) / h1 - (v[i] - v[i-1]) / h0);
			float diag = 2 * (h0 + h1) - h0 * c[i-1];
			c[i] = h1 / diag;
			d[i] = (rhs - h0 * d[i-1]) / diag;
		}
		for (int i = n - 2; i > 0; i--) {
			m[i] = d[i] - c[i] * m[i+1];
		}
	}

	public float interpolate(float time) {
		int k = 0;
		while (k < t.length - 2 && time > t[k+1]) {
			k++;
		}
		float h = t[k+1] - t[k];
		float a = (t[k+1] - time) / h;
		float b = (time - t[k]) / h;
		return a * v[k] + b * v[k+1] + ((a*a*a - a) * m[k] + (b*b*b - b) * m[k+1]) * h * h / 6;
	}
}

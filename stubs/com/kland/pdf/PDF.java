// Stand-in for com.kland.pdf.PDF: only its page size holder PDF.Size is used.
package com.kland.pdf;

public class PDF {

	public static class Size {
		public int width;
		public int height;

		public Size() {
		}

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}

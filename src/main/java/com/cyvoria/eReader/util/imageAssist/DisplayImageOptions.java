/*
 * Immutable set of display settings built step by step: a Builder collects the stub drawable id,
 * the two cache flags and the decoding type, and build copies them into final fields. Whatever is
 * not set keeps its default: stub id 0, no memory or disc caching, and DecodingType.FAST.
 */
package com.cyvoria.eReader.util.imageAssist;

/**
 * How an image is shown: stub drawable while loading, memory/disc caching and decoding type.
 */
public class DisplayImageOptions {
	private final int stubImage;
	private final boolean cacheInMemory;
	private final boolean cacheOnDisc;
	private final DecodingType decodingType;

	private DisplayImageOptions(Builder builder) {
		stubImage = builder.stubImage;
		cacheInMemory = builder.cacheInMemory;
		cacheOnDisc = builder.cacheOnDisc;
		decodingType = builder.decodingType;
	}

	public static class Builder {
		private int stubImage;
		private boolean cacheInMemory;
		private boolean cacheOnDisc;
		private DecodingType decodingType = DecodingType.FAST;

		public Builder showStubImage(int stubImageRes) {
			stubImage = stubImageRes;
			return this;
		}

		public Builder cacheInMemory() {
			cacheInMemory = true;
			return this;
		}

		public Builder cacheOnDisc() {
			cacheOnDisc = true;
			return this;
		}

		public Builder decodingType(DecodingType type) {
			decodingType = type;
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}

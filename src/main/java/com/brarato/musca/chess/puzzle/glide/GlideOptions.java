package com.brarato.musca.chess.puzzle.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type that GlideRequests stores. It adds nothing to RequestOptions; it only
 * marks options that GlideRequests has already converted.
 */
public class GlideOptions extends RequestOptions {
}

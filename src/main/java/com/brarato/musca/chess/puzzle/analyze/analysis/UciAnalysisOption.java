/*
 * Declares whether an analysis setting is time-bounded, depth-bounded, or needs an explicit stop.
 */
package com.brarato.musca.chess.puzzle.analyze.analysis;

public interface UciAnalysisOption {

	boolean isTimeLimited();
	boolean isDepthLimited();
	boolean needsStopAnalysis();
}

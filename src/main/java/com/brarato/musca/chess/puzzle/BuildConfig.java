package com.brarato.musca.chess.puzzle;

public final class BuildConfig {
}

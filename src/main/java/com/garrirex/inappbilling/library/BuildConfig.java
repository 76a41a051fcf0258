package com.garrirex.inappbilling.library;

public final class BuildConfig {
}

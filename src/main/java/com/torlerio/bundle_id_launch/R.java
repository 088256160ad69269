package com.torlerio.bundle_id_launch;

public final class R {
    private R() {
    }
}

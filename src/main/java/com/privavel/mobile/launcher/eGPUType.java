package com.privavel.mobile.launcher;

/** Texture compression family; in order, GPU type 1, 2 and 3. */
public enum eGPUType {
    DXT, ETC, PVR
}

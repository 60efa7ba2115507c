/*
 * Holds the allocated cloud resource as either a VOIPackage or a VDIPackage. Each setter clears
 * the other field, so at most one is non-null after a set.
 */
package com.lornelia.entities;

/**
 * 分配的云游戏资源
 */

public class CloudPackage {


    private VOIPackage mVoiPackage;//智能云

    private VDIPackage mVdiPackage;//托管云

    public void setVoiPackage(VOIPackage voiPackage) {
        mVoiPackage = voiPackage;
        mVdiPackage = null;
    }

    public VOIPackage getVoiPackage() {
        return mVoiPackage;
    }

    public void setVdiPackage(VDIPackage vdiPackage) {
        mVdiPackage = vdiPackage;
        mVoiPackage = null;
    }

    public VDIPackage getVdiPackage() {
        return mVdiPackage;
    }
}

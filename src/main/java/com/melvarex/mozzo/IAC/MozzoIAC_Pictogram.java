/*
 * Holds the placement of a pictogram: its image name, position and size, mirroring on each axis,
 * rotation angle and effect, together with the MozzoMzFile it belongs to. The constructor only
 * copies its arguments.
 */
package com.melvarex.mozzo.IAC;

import com.melvarex.mozzo.data.MozzoMzFile;

public class MozzoIAC_Pictogram
{
    public MozzoMzFile mzFile;
    public int x;
    public int y;
    public int width;
    public int height;
    public float angle;
    public String name;
    public boolean mirrorX;
    public boolean mirrorY;
    public String effect;


    public MozzoIAC_Pictogram(MozzoMzFile mzFile, String name, int x, int y, int width, int height, boolean mirrorX, boolean mirrorY, float angle, String effect)
    {
        this.mzFile = mzFile;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.name = name;
        this.mirrorX=mirrorX;
        this.mirrorY=mirrorY;
        this.angle = angle;
        this.effect = effect;
    }
}

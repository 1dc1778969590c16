/*
 * Holds one sampled pen point: its page ids, coarse and fine coordinates, force, angle, counter,
 * time and stroke phase (down, move or up). Only the full constructor fills ab_x and ab_y, through
 * toAbsolute. With the empty constructor they stay 0 and type stays null, and later edits to x or
 * fx never refresh them.
 */
package com.midera.tqlpencomm;

import android.graphics.Color;

import java.io.Serializable;

public class Dot implements Serializable {
    public enum DotType {
        PEN_DOWN,
        PEN_MOVE,
        PEN_UP
    }
    public int color = Color.BLACK;

    public int SectionID;
    public int OwnerID;
    public int BookID;
    public int PageID;
    public int x;
    public int y;
    public int fx;
    public int fy;
    public int force;
    public int angle;

    public float ab_x;
    public float ab_y;

    public int Counter;
    public long timelong;
    public DotType type;

    public Dot() {}

    public Dot(int counter, int sectionID, int ownerID, int bookID, int pageID, long timelong, int x, int y, int fx, int fy, int force, int angle, DotType type) {
        this.Counter = counter;
        this.SectionID = sectionID;
        this.OwnerID = ownerID;
        this.BookID = bookID;
        this.PageID = pageID;
        this.timelong = timelong;
        this.x = x;
        this.y = y;
        this.fx = fx;
        this.fy = fy;
        this.force = force;
        this.angle = angle;
        this.type = type;
        this.ab_x = Dot.toAbsolute(x,fx);
        this.ab_y = Dot.toAbsolute(y,fy);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Joins the coarse value with the fine part in hundredths and scales the result by 15: x=10,
     * fx=50 gives (10 + 0.5) * 15 = 157.5. The 100f makes the division float, so fx=5 adds 0.05
     * rather than 0.
     */
    public static float toAbsolute(int x, int fx) {
        return (x + fx / 100f) * 15f;
    }

    @Override
    public String toString() {
        return "{" +
                "Counter:" + Counter +
                ", SectionID:" + SectionID +
                ", OwnerID:" + OwnerID +
                ", BookID:" + BookID +
                ", PageID:" + PageID +
                ", timelong:" + this.timelong +
                ", x:" + x +
                ", y:" + y +
                ", fx:" + fx +
                ", fy:" + fy +
                ", force:" + force +
                ", type:" + type +
                ", angle:" + angle +
                '}';
    }
}

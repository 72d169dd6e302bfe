/*
 * A serializable holder for a placement angle in degrees and a rotate value. It also has a shared
 * default angle of 45, which any code can reassign because it is static and not final.
 */
package cn.valtafen.build.entity;

import java.io.Serializable;

public class PagerEditInfo implements Serializable {
    private static final long serialVersionUID = -5953570082091357161L;
    public static int DEFAULT_DEGREES = 45;
    private int degrees; // 物品放置的角度
    private int rotate;
    public int getDegrees() {
        return degrees;
    }
    public void setDegrees(int degrees) {
        this.degrees = degrees;
    }
    public int getRotate() {
        return rotate;
    }
    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    
}

// Small working replacement for a class of another application's library, which no registry serves.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BomRouterHelper {

    /**
     * Whether the material has an aux property that affects cost, as its flag isenableauxprop says.
     */
    public static boolean isEnableAuxprop(DynamicObject material) {
        return material.getBoolean("isenableauxprop");
    }
}

// Stand-in for the host IDE's device model: a family of instruction-set architectures.
package com.ti.ccstudio.devicemodel;

import java.util.Collection;
import java.util.Collections;

public class ISAFamily {

    /** All ISA families known to the IDE. */
    public static Collection<ISAFamily> getInstances() {
        return Collections.emptyList();
    }

    public String getName() {
        return null;
    }

    /** Name of the family whose build tools this family uses (its own name for a build-tool family). */
    public String getBuildToolFamilyName() {
        return null;
    }

    /** This family as the IDE-wide common type; callers use only its toString(). */
    public Object toCommonType() {
        return null;
    }
}

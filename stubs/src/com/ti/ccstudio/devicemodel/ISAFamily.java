// Stand-in for the host IDE's device model: a family of instruction-set architectures, from the stand-ins'
// device database (DeviceDatabase).
package com.ti.ccstudio.devicemodel;

import java.util.Collection;
import java.util.Collections;

public class ISAFamily {

    private final String name;
    private final String buildToolFamilyName;

    ISAFamily(String name, String buildToolFamilyName) {
        this.name = name;
        this.buildToolFamilyName = buildToolFamilyName;
    }

    /** All ISA families known to the IDE. */
    public static Collection<ISAFamily> getInstances() {
        return Collections.unmodifiableCollection(DeviceDatabase.get().families.values());
    }

    public String getName() {
        return name;
    }

    /** Name of the family whose build tools this family uses (its own name for a build-tool family). */
    public String getBuildToolFamilyName() {
        return buildToolFamilyName;
    }

    /** This family as the IDE-wide common type; callers use only its toString(). */
    public Object toCommonType() {
        return name;
    }
}

// Stand-in for the host IDE's device model: a family of instruction-set architectures.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ISAFamily {

    private static final Map<String, ISAFamily> instances = new LinkedHashMap<String, ISAFamily>();

    private final String name;
    private final String buildToolFamilyName;

    private ISAFamily(String name, String buildToolFamilyName) {
        this.name = name;
        this.buildToolFamilyName = buildToolFamilyName;
    }

    /** The family with the given name, made with the given build-tool family on first use. */
    public static ISAFamily getInstance(String name, String buildToolFamilyName) {
        synchronized (instances) {
            return instances.computeIfAbsent(name, n -> new ISAFamily(n, buildToolFamilyName));
        }
    }

    /** All ISA families known to the IDE: among them those of the installed compilers. */
    public static Collection<ISAFamily> getInstances() {
        CodegenToolDiscoveryManager.INSTANCE.rediscover(null, false);
        synchronized (instances) {
            return new ArrayList<ISAFamily>(instances.values());
        }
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
        return null;
    }
}

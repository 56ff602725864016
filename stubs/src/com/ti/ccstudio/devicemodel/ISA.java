// Stand-in for the host IDE's device model: an instruction-set architecture, named in the device database.
package com.ti.ccstudio.devicemodel;

public class ISA {

    private final String name;

    ISA(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ISA && name.equals(((ISA) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

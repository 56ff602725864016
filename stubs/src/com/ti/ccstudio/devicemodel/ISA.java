// Stand-in for the host IDE's device model: an instruction-set architecture.
package com.ti.ccstudio.devicemodel;

public class ISA {
}

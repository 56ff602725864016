// Stand-in for the host IDE's common type constants: the tool-chain kinds.
package com.ti.common.core;

public interface ICommonTypes {

    enum ToolChain {
        TI,
        GNU
    }
}

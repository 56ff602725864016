// Stand-in for the host IDE's device database: the made-up families, targets, connections and devices of
// data/devices.xml in the stand-in bundle, read once on first use.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class DeviceDatabase {

    private static DeviceDatabase instance;

    final Map<String, ISAFamily> families = new LinkedHashMap<String, ISAFamily>();
    final Map<String, Target> targets = new LinkedHashMap<String, Target>();
    final Map<String, RealDevice> devices = new LinkedHashMap<String, RealDevice>();

    static synchronized DeviceDatabase get() {
        if (instance == null) {
            instance = new DeviceDatabase();
        }
        return instance;
    }

    private DeviceDatabase() {
        URL url = FrameworkUtil.getBundle(DeviceDatabase.class).getEntry("data/devices.xml"); //$NON-NLS-1$
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            for (Element e : children(root, "family")) { //$NON-NLS-1$
                families.put(e.getAttribute("name"), new ISAFamily(e.getAttribute("name"), e.getAttribute("buildTools"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            for (Element t : children(root, "target")) { //$NON-NLS-1$
                Target target = new Target(setupItem(t));
                for (Element c : children(t, "connection")) { //$NON-NLS-1$
                    target.addConnection(setupItem(c), Boolean.parseBoolean(c.getAttribute("default"))); //$NON-NLS-1$
                }
                for (Element d : children(t, "device")) { //$NON-NLS-1$
                    RealDevice device = new RealDevice(d.getAttribute("id"), d.getAttribute("name"), //$NON-NLS-1$ //$NON-NLS-2$
                        families.get(d.getAttribute("family")), ICommonTypes.ToolChain.valueOf(d.getAttribute("toolChain")), target, //$NON-NLS-1$ //$NON-NLS-2$
                        new ISA(d.getAttribute("isa"))); //$NON-NLS-1$
                    for (Element c : children(d, "core")) { //$NON-NLS-1$
                        device.addCore(new SystemSetupReader.Cpu(c.getAttribute("id"))); //$NON-NLS-1$
                    }
                    target.addDevice(device);
                    devices.put(device.getId(), device);
                }
                targets.put(t.getAttribute("id"), target); //$NON-NLS-1$
            }
        } catch (Exception x) {
            throw new IllegalStateException("Cannot read the device database " + url, x); //$NON-NLS-1$
        }
    }

    private static SystemSetupWriter.SetupItem setupItem(Element e) {
        SystemSetupWriter.SetupItem item = new SystemSetupWriter.SetupItem();
        item.name = e.getAttribute("name"); //$NON-NLS-1$
        item.fileName = e.getAttribute("file"); //$NON-NLS-1$
        return item;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }
}

// Stand-in for the host IDE's writer of system-project settings: the system file (SystemProjectSettings) lists
// the core each configuration of the system's projects runs on:
//   <system><core project="<project>" configuration="<configuration>" id="<core id>"/>...</system>
package com.ti.ccstudio.project.core.internal.settings;

import com.ti.ccstudio.system.setup.SystemSetupReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SystemProjectSettingsWriter {

    /** Rewrites the system file so that each configuration refers to its new core. */
    public static void migrateSystemFile(IFile systemFile, Map<IConfiguration, SystemSetupReader.Cpu> configurationsToCores,
            IProgressMonitor monitor) throws CoreException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = systemFile.getContents()) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList cores = document.getElementsByTagName("core"); //$NON-NLS-1$
            for (Map.Entry<IConfiguration, SystemSetupReader.Cpu> e : configurationsToCores.entrySet()) {
                ProjectConfiguration configuration = (ProjectConfiguration) e.getKey();
                Element core = null;
                for (int i = 0; i < cores.getLength() && core == null; i++) {
                    Element c = (Element) cores.item(i);
                    if (c.getAttribute("project").equals(configuration.getProject().getName()) //$NON-NLS-1$
                            && c.getAttribute("configuration").equals(configuration.getName())) { //$NON-NLS-1$
                        core = c;
                    }
                }
                if (core == null) {
                    core = (Element) document.getDocumentElement().appendChild(document.createElement("core")); //$NON-NLS-1$
                    core.setAttribute("project", configuration.getProject().getName()); //$NON-NLS-1$
                    core.setAttribute("configuration", configuration.getName()); //$NON-NLS-1$
                }
                core.setAttribute("id", e.getValue().id); //$NON-NLS-1$
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        } catch (CoreException x) {
            throw x;
        } catch (Exception x) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ti.ccstudio.project.core", x.getMessage(), x)); //$NON-NLS-1$
        }
        systemFile.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, monitor);
    }
}

// Stand-in for the host IDE's parser of .projectspec files (project templates). The stand-ins read this form
// (paths relative to the .projectspec file's folder, or absolute):
//
//   <projectSpec>
//     <project name="blinky" device="<device id>" [connection="<name or file name>"] [toolChain="TI|GNU"]
//              [compilerVersion="1.2.3"] [configurations="Debug,Release"]>
//       <file path="main.c" [targetDirectory="src"]/>      a file (or folder) to copy into the project
//       <product id="<product id>" [version="1.2.3"]/>     a product the project requires
//       <lookupPath path="<folder>"/>                      a folder of the product source lookup path
//     </project>
//   </projectSpec>
package com.ti.ccstudio.project.core.internal.services;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectSpecParser {

    /** File extension of project-spec files, without the dot. */
    public static final String PROJECTSPEC_FILE_EXTENSION = "projectspec"; //$NON-NLS-1$

    /** The summary of a .projectspec file read by {@link ProjectSpecParser#quickParse()}. */
    public static class ProjectSpecDescriptor {

        public String projectName;
        public String deviceId;
        /** The attributes named above, null when absent. */
        public String connection;
        public String toolChain;
        public String compilerVersion;
        public String configurations;
        /** Each file (or folder) to copy, with its project-relative target folder ("" for the project root). */
        public final List<File> files = new ArrayList<File>();
        public final List<String> targetDirectories = new ArrayList<String>();
        public final List<ProductReference> products = new ArrayList<ProductReference>();
        public final List<File> lookupPath = new ArrayList<File>();
    }

    private final File projectSpecFile;

    public ProjectSpecParser(File projectSpecFile) {
        this.projectSpecFile = projectSpecFile;
    }

    /** Reads only the summary of the file; null when the file is not a valid project-spec. */
    public ProjectSpecDescriptor quickParse() {
        Element project;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            Element root = builder.parse(projectSpecFile).getDocumentElement();
            NodeList projects = root.getElementsByTagName("project"); //$NON-NLS-1$
            if (!"projectSpec".equals(root.getTagName()) || projects.getLength() == 0) { //$NON-NLS-1$
                return null;
            }
            project = (Element) projects.item(0);
        } catch (Exception x) {
            return null;
        }
        ProjectSpecDescriptor psd = new ProjectSpecDescriptor();
        psd.projectName = attribute(project, "name"); //$NON-NLS-1$
        if (psd.projectName == null) {
            return null;
        }
        psd.deviceId = attribute(project, "device"); //$NON-NLS-1$
        psd.connection = attribute(project, "connection"); //$NON-NLS-1$
        psd.toolChain = attribute(project, "toolChain"); //$NON-NLS-1$
        psd.compilerVersion = attribute(project, "compilerVersion"); //$NON-NLS-1$
        psd.configurations = attribute(project, "configurations"); //$NON-NLS-1$
        NodeList files = project.getElementsByTagName("file"); //$NON-NLS-1$
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            psd.files.add(resolve(file.getAttribute("path"))); //$NON-NLS-1$
            psd.targetDirectories.add(file.getAttribute("targetDirectory")); //$NON-NLS-1$
        }
        NodeList products = project.getElementsByTagName("product"); //$NON-NLS-1$
        for (int i = 0; i < products.getLength(); i++) {
            Element product = (Element) products.item(i);
            String version = attribute(product, "version"); //$NON-NLS-1$
            psd.products.add(new ProductReference(product.getAttribute("id"), version == null ? null : new Version(version))); //$NON-NLS-1$
        }
        NodeList lookupPath = project.getElementsByTagName("lookupPath"); //$NON-NLS-1$
        for (int i = 0; i < lookupPath.getLength(); i++) {
            psd.lookupPath.add(resolve(((Element) lookupPath.item(i)).getAttribute("path"))); //$NON-NLS-1$
        }
        return psd;
    }

    private File resolve(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(projectSpecFile.getAbsoluteFile().getParentFile(), path);
    }

    private static String attribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : value;
    }
}

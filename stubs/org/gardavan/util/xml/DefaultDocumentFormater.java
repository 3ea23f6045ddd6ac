/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Parses and writes whole XML documents, handing the root element to one formater. A file name
 * is a path, or "classpath:" and a resource name.
 */
public class DefaultDocumentFormater {

    public static final String CLASSPATH_PREFIX = "classpath:";

    protected XmlSerializable formater;

    public void setFormater(XmlSerializable formater) {
        this.formater = formater;
    }

    public void importObjectFromString(String text) throws XmlAccessException {
        try {
            importDocument(DocumentHelper.parseText(text));
        } catch (DocumentException e) {
            throw new XmlAccessException(e.getMessage(), e);
        }
    }

    public void importObjectFromFile(String fileName) throws XmlAccessException {
        String resource = StringUtils.removeStart(fileName, CLASSPATH_PREFIX);
        try (InputStream inputStream = fileName.startsWith(CLASSPATH_PREFIX)
                ? getClassLoader().getResourceAsStream(resource) : new FileInputStream(fileName)) {
            if (inputStream == null) {
                throw new XmlAccessException(String.format("There is no resource '%s'!", resource));
            }
            importObject(inputStream);
        } catch (IOException e) {
            throw new XmlAccessException(e.getMessage(), e);
        }
    }

    public void importObject(InputStream inputStream) throws XmlAccessException {
        try {
            importDocument(new SAXReader().read(inputStream));
        } catch (DocumentException e) {
            throw new XmlAccessException(e.getMessage(), e);
        }
    }

    protected void importDocument(Document document) throws XmlAccessException {
        formater.importObjectFromElement(document.getRootElement());
    }

    public String exportObjectToString() throws XmlAccessException {
        StringWriter writer = new StringWriter();
        try {
            write(new XMLWriter(writer, OutputFormat.createPrettyPrint()));
        } catch (IOException e) {
            throw new XmlAccessException(e.getMessage(), e);
        }
        return writer.toString();
    }

    /**
     * A "classpath:" name is written to the file that the resource resolves to, or, when it does
     * not exist yet, to that name under the first class path folder.
     */
    public void exportObjectToFile(String fileName) throws XmlAccessException {
        try {
            File file = new File(fileName);
            if (fileName.startsWith(CLASSPATH_PREFIX)) {
                String resource = fileName.substring(CLASSPATH_PREFIX.length());
                URL url = getClassLoader().getResource(resource);
                file = url != null ? new File(url.toURI())
                        : new File(new File(getClassLoader().getResource("").toURI()), resource);
            }
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (OutputStream outputStream = new FileOutputStream(file)) {
                write(new XMLWriter(outputStream, OutputFormat.createPrettyPrint()));
            }
        } catch (IOException | URISyntaxException e) {
            throw new XmlAccessException(e.getMessage(), e);
        }
    }

    protected void write(XMLWriter writer) throws IOException, XmlAccessException {
        writer.write(formater.exportObjectToElement(null).getDocument());
        writer.flush();
    }

    protected ClassLoader getClassLoader() {
        return DefaultDocumentFormater.class.getClassLoader();
    }
}

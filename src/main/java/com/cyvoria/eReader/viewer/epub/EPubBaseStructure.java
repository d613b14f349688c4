/*
 * Reads EPUB metadata by DOM parsing: container.xml under META-INF names the OPF root file, whose
 * path gives the content directory, and the OPF itself yields an EpubInfo with version,
 * fixed-layout flag, orientation, cover, title and creator. getEpubInfoFromOPF first rewrites the
 * OPF on disk with stray ampersands escaped, then parses it. The parsing methods catch their own
 * exceptions and return null, a default directory or a partly filled EpubInfo instead of throwing.
 * Every parse goes through a factory that asks for external entities to be switched off.
 */
package com.cyvoria.eReader.viewer.epub;

import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EPubBaseStructure {

    public static String getMetaFilePath(String baseDir) {
        // baseDir is joined with a slash, so "/books/a" gives "/books/a/META-INF/container.xml"; a
        // trailing slash in baseDir would double it.
        return baseDir + "/META-INF/container.xml";
    }

    // 关闭外部实体解析，不支持的解析器忽略
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Each feature is set in its own try, so a parser that rejects one still gets the
            // other, and a rejected feature just keeps that parser's default.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException e) {
        }
        try {
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        }
        return dbf;
    }

    /**
     * Works in three phases: read the OPF into memory with ampersands escaped, write it back over
     * the same file, then parse the rewritten file. Fields whose elements are missing keep the
     * EpubInfo defaults, and a parse error returns whatever was filled so far.
     */
    public static EpubInfo getEpubInfoFromOPF(String opfFilePath) {
        EpubInfo epubInfo = new EpubInfo();

        LogUtil.d("EPubBaseStructure", "getEpubInfoFromOPF======= " + opfFilePath);

        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            br = new BufferedReader(new FileReader(opfFilePath));

            String line = "";
            while ((line = br.readLine()) != null) {
                // 替换异常字符
                line = line.replaceAll("(&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);))", "&amp;");
                // readLine drops line endings, so each line is rejoined with "\n" whatever the
                // file used.
                sb.append(line + "\n");
                LogUtil.d("", "line: " + line);
            }
        } catch (IOException e) {
        }

        // The reader is closed before FileWriter opens the same path, because opening it for
        // writing truncates the file.
        FileUtil.safeClose(br);

        try {
            // The DOM parse below reads this rewritten file, so the escaping only takes effect if
            // this write succeeds.
            bw = new BufferedWriter(new FileWriter(opfFilePath), 8192);
            bw.write(sb.toString());
        } catch (IOException e) {
        }

        FileUtil.safeClose(bw);

        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(new File(opfFilePath));

            // 解析根目录
            NodeList itemNodes = dom.getElementsByTagName("package");
            // There is no break, so when several package elements carry a version the last one
            // wins.
            for (int i = 0; i < itemNodes.getLength(); i++) {
                Node itemNode = itemNodes.item(i);
                Node attributeNode = itemNode.getAttributes().getNamedItem(
                        "version");
                if (attributeNode == null) {
                    continue;
                }
                epubInfo.version = attributeNode.getNodeValue();
                LogUtil.d("EPubBaseStructure", "info.version: "
                        + epubInfo.version);
            }

            // 解析meta
            itemNodes = dom.getElementsByTagName("meta");
            for (int i = 0; i < itemNodes.getLength(); i++) {
                Node itemNode = itemNodes.item(i);
                Node attributeNode = itemNode.getAttributes().getNamedItem(
                        "property");
                if (attributeNode == null) {
                    continue;
                }
                if ("rendition:orientation".equals(attributeNode.getNodeValue())) {
                    epubInfo.orientation = itemNode.getTextContent();
                    LogUtil.d(
                            "EPubBaseStructure",
                            "rendition:orientation: "
                                    + itemNode.getTextContent()
                                    + ","
                                    + (itemNode.getChildNodes().getLength() > 0
                                    ? itemNode.getChildNodes().item(0).getNodeValue()
                                    : null));
                }
                if ("rendition:layout".equals(attributeNode.getNodeValue())) {
                    // Only a first child node whose value is exactly "pre-paginated" sets isFX, so
                    // surrounding whitespace gives false; an empty meta leaves item(0) null, and
                    // the exception ends the parse with only earlier fields set.
                    epubInfo.isFX = "pre-paginated".equals(itemNode
                            .getChildNodes().item(0).getNodeValue());
                    LogUtil.d("EPubBaseStructure", "info.isFX: " + epubInfo.isFX);
                }
            }

            // 解析tag为"item"的cover
            itemNodes = dom.getElementsByTagName("item");
            // The first item in document order matching either test wins, properties="cover-image"
            // or id="images/cover"; for example <item id="images/cover" href="img/c.jpg"/> gives
            // cover "img/c.jpg".
            for (int i = 0; i < itemNodes.getLength(); i++) {
                Node itemNode = itemNodes.item(i);
                Node attributeNode = itemNode.getAttributes().getNamedItem(
                        "properties");
                if (attributeNode != null
                        && "cover-image".equals(attributeNode.getNodeValue())) {
                    epubInfo.cover = itemNode.getAttributes()
                            .getNamedItem("href").getNodeValue();
                    break;
                }
                attributeNode = itemNode.getAttributes()
                        .getNamedItem("id");
                if (attributeNode != null
                        && "images/cover".equals(attributeNode.getNodeValue())) {
                    // id="images/cover"的href是封面
                    if (itemNode.getAttributes().getNamedItem("href") != null) {
                        epubInfo.cover = itemNode.getAttributes().getNamedItem("href").getNodeValue();
                        break;
                    }
                }
            }

            // 解析tag为"meta.attr.name"的cover
            if (epubInfo.cover == null || "".equals(epubInfo.cover)) {
                itemNodes = dom.getElementsByTagName("meta");
                for (int i = 0; i < itemNodes.getLength(); i++) {
                    Node itemNode = itemNodes.item(i);
                    Node attributeNode = itemNode.getAttributes()
                            .getNamedItem("name");
                    if (attributeNode != null
                            && "cover".equals(attributeNode.getNodeValue())) {
                        // 封面文件对应的id
                        String coverId = itemNode.getAttributes()
                                .getNamedItem("content").getNodeValue();

                        // 遍历找到corverId类型的文件路径
                        NodeList itemNodes2 = dom.getElementsByTagName("item");
                        for (int j = 0; j < itemNodes2.getLength(); j++) {
                            Node itemNode2 = itemNodes2.item(j);
                            Node attributeNode2 = itemNode2.getAttributes()
                                    .getNamedItem("id");
                            if (attributeNode2 != null
                                    && coverId.equals(attributeNode2
                                    .getNodeValue())) {
                                // 封面文件路径
                                epubInfo.cover = itemNode2.getAttributes()
                                        .getNamedItem("href").getNodeValue();
                                // This break leaves only the inner loop, so a later cover meta
                                // with a matching item overrides the result.
                                break;
                            }
                        }
                    }
                }
            }

            // 标题
            NodeList titleItems = dom.getElementsByTagName("dc:title");
            // The default factory is not namespace-aware, so this matches the literal tag name
            // "dc:title"; a different prefix for the same namespace is not found and title stays
            // "".
            if (titleItems != null && titleItems.getLength() > 0) {
                epubInfo.title = titleItems.item(0).getTextContent();
            }
            // 作者
            NodeList creatorItems = dom.getElementsByTagName("dc:creator");
            if (creatorItems != null && creatorItems.getLength() > 0) {
                epubInfo.creator = creatorItems.item(0).getTextContent();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return epubInfo;
    }

    /**
     * Returns the full-path of the first rootfile that has one, relative to baseDir, for example
     * "OEBPS/content.opf"; returns null when none has it or container.xml fails to parse.
     */
    public static String getOPFRootFromMeta(String baseDir) {
        String metaFilePath = getMetaFilePath(baseDir);

        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(new File(metaFilePath));

            NodeList itemNodes = dom.getElementsByTagName("rootfile");
            for (int i = 0; i < itemNodes.getLength(); i++) {
                Node itemNode = itemNodes.item(i);
                Node attributeNode = itemNode.getAttributes().getNamedItem(
                        "full-path");
                if (attributeNode == null) {
                    continue;
                }

                return attributeNode.getNodeValue();
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /*
     * 返回值前面带"/"，后面不带"/"，解析失败时返回"OEBPS"
     * 返回值是相对于baseDir的路径
     */
    public static String getSourceDirFromMeta(String baseDir) {
        String mediaDir = "";

        String metaFilePath = getMetaFilePath(baseDir);

        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(new File(metaFilePath));

            String rootdir =null;

            NodeList itemNodes = dom.getElementsByTagName("rootfile");
            for (int i = 0; i < itemNodes.getLength(); i++) {
                Node itemNode = itemNodes.item(i);
                Node attributeNode = itemNode.getAttributes().getNamedItem(
                        "full-path");
                if (attributeNode == null) {
                    continue;
                }

                rootdir =  attributeNode.getNodeValue();
                break;
            }

            String[] dirFile = new String[0];
            if (rootdir != null){
                dirFile =rootdir.split("/");
            }
            // Keeps every segment but the last, the file name: "OEBPS/content.opf" gives "/OEBPS"
            // and "a/b/c.opf" gives "/a/b". A full-path with no slash, or no rootfile at all,
            // leaves mediaDir "", which is returned as is; "OEBPS" comes back only when the parse
            // throws.
            if (dirFile.length > 1) {
                int i = 0;
                int countLength = dirFile.length;
                for (String dir : dirFile) {
                    i++;
                    if (i == countLength) {
                        break;
                    }
                    mediaDir += "/" + dir;
                }

            }
            LogUtil.d("", "mMediaDir = dirFile: " + mediaDir);
        } catch (Exception e) {
            e.printStackTrace();

            mediaDir = null;
        }
        if (mediaDir != null) {
            return mediaDir;
        }

        return "OEBPS";
    }

    /**
     * Plain result holder; string fields default to "" rather than null, so callers can compare
     * them without null checks.
     */
    public static class EpubInfo {
        public boolean isFX = false;
        public boolean isAiPictureBook = false;
        public String creator = "";
        public String title = "";
        public String date = "";
        public String cover = "";
        public String language = "";

        public String orientation = "";
        public String version = "";
    }
}

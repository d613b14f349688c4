/*
 * Locates, optionally decrypts and parses the navigation and metadata files of an unpacked EPUB
 * under mRootDir. parseContainer reads META-INF/container.xml to learn the media directory and
 * package file name. decrypt then opens the container, toc.ncx and package streams, and swaps in
 * FileCypto-decrypted streams when the type is ENCRYPT_META. parseToc and parsePackage consume and
 * close those streams to build mChapterList and mMetaData. encrypt works on the same three paths,
 * and obfuseBook hands each chapter file in mChapterList to ContentProtecter, so it only has work
 * to do after parseToc has filled the list.
 */
package com.cyvoria.eReader.viewer.epub;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.util.cypto.Cryptable;
import com.cyvoria.eReader.util.cypto.FileCypto;
import com.cyvoria.eReader.util.stream.StreamUtil;
import com.cyvoria.eReader.util.xmlparser.DomXmlParser;
import com.cyvoria.eReader.viewer.BookEnumType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EPubStructure implements Cryptable{

	public static final String PACKAGE_DEFAULT_NAMESPACE_DC = "http://purl.org/dc/elements/1.1/";
	public static final String PACKAGE_DEFAULT_NAMESPACE = "http://www.idpf.org/2007/opf";
	public static final String NCX_DEFAULT_NAMESPACE = "http://www.daisy.org/z3986/2005/ncx/";
	public static final String CONTAINER_DEFAULT_NAMESPACE = "urn:oasis:names:tc:opendocument:xmlns:container";
	
	/**
	 * Shared by all instances: when false, every log helper returns before calling Log.
	 */
	public static boolean DEBUG_MODE = true;
	public static String DEBUG_TAG = "hamibook2";
	public static String DEBUG_MODEL_NAME = "EPubStructure";
	public static void logD(String message) {
		if(!DEBUG_MODE) return;
		Log.d(DEBUG_TAG, DEBUG_MODEL_NAME + " : " + message);
	}
	public static void logI(String message) {
		if(!DEBUG_MODE) return;
		Log.i(DEBUG_TAG, DEBUG_MODEL_NAME + " : " + message);
	}
	public static void logE(String message) {
		if(!DEBUG_MODE) return;
		Log.d(DEBUG_TAG, DEBUG_MODEL_NAME + " : " + message);
	}
	
	/**
	 * Only ENCRYPT_META makes decrypt replace the plain file streams with decrypted ones; any
	 * other value keeps them.
	 */
	private BookEnumType.EncryptType mType;
	private String mBookId;
	/**
	 * Used only by parse; encrypt and decrypt use the key passed as their argument.
	 */
	private String aesKey;
	
	//ePub meta data
	MetaData mMetaData;
	
	//ePub manifest data
	private InputStream containerIns;
	/**
	 * containerIns, tocIns and packageIns hold the container, toc.ncx and package streams;
	 * decrypt() must open them before parseToc() and parsePackage() read them.
	 */
	private InputStream tocIns;
	private InputStream packageIns;
	SpineData mSpineData;
	
	//ePub import custom data
	protected String mRootDir = null;
	/**
	 * Fallback paths kept when container.xml cannot be read; otherwise parseContainer's listener
	 * overwrites both from the rootfile full-path.
	 */
	protected String mMediaDir = "OEBPS";
	String mPackageFileName = "package.opf";
	/**
	 * Filled only by parseToc, which appends one item per TOC entry; nothing in this class clears
	 * it.
	 */
	ArrayList<ChapterItem> mChapterList = new ArrayList<ChapterItem>();;
	
	public EPubStructure(String rootPath, String aesKey, BookEnumType.EncryptType type){
		mRootDir = rootPath;
		this.aesKey = aesKey;
		mType = type;
	}
	public EPubStructure(String rootPath){
		this(rootPath, null, BookEnumType.EncryptType.UNENCRPT);
	}
	/**
	 * A failed container read is tolerated and the current or default paths are used, but a failed
	 * decrypt returns false. parsePackage runs in a finally block, so metadata is read even when
	 * the TOC parse throws. That exception still reaches the outer catch, so true comes back only
	 * when every step succeeded.
	 */
	@Deprecated
	public boolean parse(){
		try{
			parseContainer();
		} catch(Exception ex){
			if(mMediaDir == null)
				mMediaDir = "OEBPS";
			if(mPackageFileName == null)
				mPackageFileName = "package.opf";
			
			ex.printStackTrace();
		}
		
		try{
			if (!decrypt(aesKey)) {
				return false;				
			}
			
			containerIns.close();
			try {
				parseToc();
			} finally {
				parsePackage();
			}
			return true;
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
		return false;
	}
	private void parsePackage() throws Exception{
				
		try {
			// The whole package stream is read into a string and parsed as a DOM around the
			// metadata element, from which MetaData pulls each field.
			DomXmlParser mDomPackageXMLParser = new DomXmlParser(StreamUtil.InputStreamToString(packageIns,true), "metadata");
			mMetaData = new MetaData(mDomPackageXMLParser);
			
		} catch(Exception ex) {
			// Blank defaults are set before rethrowing, so after a failed package parse
			// getMetaData returns empty strings rather than null.
			mMetaData = new MetaData();
			ex.printStackTrace();
			throw ex;
		} finally {
			packageIns.close();
		}
	}
	public String getMediaPath(){
		return mMediaDir;
	}
	public ArrayList<ChapterItem> getChapterItems(){
		return mChapterList;
	}
	/**
	 * The listener fires only for rootfile elements nested as container/rootfiles/rootfile in the
	 * container namespace; if there are several, the last one read sets the paths. A missing or
	 * malformed file throws to the caller.
	 */
	private void parseContainer() throws IOException, SAXException{
		File containerFile = new File(mRootDir + "/META-INF/container.xml");
		containerIns = new FileInputStream(containerFile);
		
		RootElement xmlRoot  = new RootElement(CONTAINER_DEFAULT_NAMESPACE, "container");
		Element rootfileList = xmlRoot.getChild(CONTAINER_DEFAULT_NAMESPACE, "rootfiles");
		android.sax.Element rootfile = rootfileList.getChild(CONTAINER_DEFAULT_NAMESPACE, "rootfile");
		rootfile.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				String fullPath = attributes.getValue("full-path");
				// The last path segment is the package file name and the rest is the media
				// directory. "OEBPS/package.opf" gives mMediaDir "OEBPS" and mPackageFileName
				// "package.opf". With a single segment such as "content.opf", mMediaDir is empty.
				StringTokenizer st = new StringTokenizer(fullPath, "/");
				logD("path = " + fullPath);
				mMediaDir = null;
				mPackageFileName = null;
				int slash = fullPath.lastIndexOf('/');
				mMediaDir = slash >= 0 ? fullPath.substring(0, slash) : "";
				mPackageFileName = fullPath.substring(slash + 1);
				logD("mMediaDir = "+mMediaDir+", mPackageFileName = "+mPackageFileName);
			}
		});
		try {
			Xml.parse(containerIns, Xml.Encoding.UTF_8, xmlRoot.getContentHandler());
		} finally {
			containerIns.close();
		}
	}
	/**
	 * Requires tocIns opened by decrypt. Only navPoint elements directly under navMap match, so
	 * nested entries add nothing. Label texts and content src values go into separate lists in
	 * document order and are paired by index afterwards.
	 */
	private void parseToc() throws Exception{
		RootElement xmlRoot  = new RootElement(NCX_DEFAULT_NAMESPACE, "ncx");
		Element navMap = xmlRoot.getChild(NCX_DEFAULT_NAMESPACE, "navMap");
		Element navPoint = navMap.getChild(NCX_DEFAULT_NAMESPACE, "navPoint");
		Element navLabel = navPoint.getChild(NCX_DEFAULT_NAMESPACE, "navLabel");
		final Element text = navLabel.getChild(NCX_DEFAULT_NAMESPACE, "text");
		Element navContent = navMap.getChild(NCX_DEFAULT_NAMESPACE, "navPoint").getChild(NCX_DEFAULT_NAMESPACE, "content");
		final List<String> textTemp = new ArrayList<String>();
		final List<String> srcTemp = new ArrayList<String>();
		
		text.setEndTextElementListener(new EndTextElementListener() {
			
			public void end(String body) {
				textTemp.add(body);
				logD(body);
			}
		});
		navContent.setStartElementListener(new StartElementListener() {
			
			public void start(Attributes attributes) {
				for (int i = 0; i < attributes.getLength(); i++) {
					if (attributes.getLocalName(i).equals("src")) {
						srcTemp.add(attributes.getValue(i));
						logD(attributes.getValue(i));
					}
				}
			}
		});
		try {
			Xml.parse(tocIns, Xml.Encoding.UTF_8, xmlRoot.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
			throw e; 
		}finally{
			// Runs even after a parse error, so entries read before the failure still become
			// chapters. One item is made per src; a missing label becomes empty and surplus labels
			// are dropped. Example: 3 srcs and 2 labels give ids 1, 2, 3, with the third label
			// empty.
			for(int i=0; i<srcTemp.size(); i++){
				ChapterItem item = new ChapterItem();
				item.content_src = srcTemp.get(i);
				if (i < textTemp.size())
					item.navLabel = textTemp.get(i);
				else
					item.navLabel = "";
				item.id = String.valueOf(i+1);
				mChapterList.add(item);
			}
			tocIns.close();
		}
		
		
	}
	/**
	 * Opening the container first sends a missing file into the catch, which keeps the default
	 * paths. The container, toc.ncx and package files are then encrypted in that order; the method
	 * stops at the first failure, and files before it stay encrypted.
	 */
	public boolean encrypt(String aesKey) {
		try{
			File containerFile = new File(mRootDir+"/META-INF/container.xml");
			containerIns = new FileInputStream(containerFile);
			containerIns.close();
			parseContainer();
			
			
		} catch(Exception ex){
			if(mMediaDir == null)
				mMediaDir = "OEBPS";
			if(mPackageFileName == null)
				mPackageFileName = "package.opf";
			
			ex.printStackTrace();
		}
		if(!encryptFile(mRootDir + "/META-INF/container.xml", aesKey)) return false;
		if(!encryptFile(mRootDir + "/" + mMediaDir + "/toc.ncx", aesKey)) return false;
        String pkgfile = mRootDir + "/" + mMediaDir + "/" + mPackageFileName;
        File pkg = new File(pkgfile);
        // Same content.opf fallback as decrypt, so both work on the same package file.
        if(pkg.exists() == false)
                mPackageFileName = "content.opf";
		if(!encryptFile(mRootDir + "/" + mMediaDir + "/" + mPackageFileName, aesKey)) return false;
		return true;
	}
	private boolean encryptFile(String fileName, String aesKey){
		File target = new File(fileName);
		FileCypto mCrypto = new FileCypto(target, aesKey);
		boolean mResult = mCrypto.encrypt();
		
		if(!mResult) return false;
		return true;
	}
	/**
	 * Relies on mMediaDir and mPackageFileName from parseContainer or the defaults, so it must run
	 * after that. Returns false if any file cannot be opened, if ENCRYPT_META is set without a
	 * non-empty key, or if any decryption yields null.
	 */
	public boolean decrypt(String aesKey){
		File containerFile = new File(mRootDir + "/META-INF/container.xml");
		File tocFile = new File(mRootDir + "/" + mMediaDir + "/toc.ncx");
		File packageFile = new File(mRootDir + "/" + mMediaDir + "/" + mPackageFileName);
		
		if(!packageFile.exists() ){
			mPackageFileName = "content.opf";
			packageFile = new File(mRootDir + "/" + mMediaDir + "/" + mPackageFileName);
		} 
		
		try {
			// The plain streams opened here are closed before the decrypted streams are assigned.
			containerIns = new BufferedInputStream(new FileInputStream(containerFile));
			tocIns = new BufferedInputStream(new FileInputStream(tocFile));
			packageIns = new BufferedInputStream(new FileInputStream(packageFile));
			
			if(mType == BookEnumType.EncryptType.ENCRYPT_META){
				containerIns.close();
				tocIns.close();
				packageIns.close();
				if(aesKey != null && !aesKey.equals("")){	//decrypt with aesKey
					containerIns = new FileCypto(containerFile, aesKey).decrypt();
					
					if(containerIns == null) return false;
					tocIns = new FileCypto(tocFile, aesKey).decrypt();
					if(tocIns == null) return false;
					packageIns = new FileCypto(packageFile, aesKey).decrypt();
					if(packageIns == null) return false;
					
					
				} else { //decrypt without aesKey
					throw new Exception("decrypt without key");
				}
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		
		return true;
	}
	public MetaData getMetaData(){ return mMetaData;}
	
	class PackageData{
		MetaData meta;
	}
	/**
	 * Each public String field is filled by reflection from the element named dc: plus the field
	 * name, so adding a public field adds a lookup such as dc:rights. Unmatched fields keep the
	 * empty default.
	 */
	public class MetaData{
		public String title = "";
		public String language = "";
		public String identifier = "";
		public String creator = "";
		public String publisher = "";
		public String subject = "";
		public String description = "";
		public String date = "";
		public String type = "";
		public String source = "";
		public String relation = "";
		public String coverage = "";
		public String rights = "";
		
		MetaData(){}
		MetaData(DomXmlParser xmlParser){
			for ( final Field field : this.getClass().getFields()){
				try {
					// A reflection error is printed, that field keeps its blank default, and the
					// remaining fields are still filled.
					field.set(this, xmlParser.getTextValue(0, "dc:" +field.getName()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		/**
		 * Registers one end-of-text listener per field under a parent SAX element; fields change
		 * only when a later parse over that element fires them.
		 */
		MetaData(Element metaData){
			for ( final Field field : this.getClass().getFields()){
				metaData.getChild(PACKAGE_DEFAULT_NAMESPACE, "dc:" + field.getName()).setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						try {
							EPubStructure.logD("Package : set "+field.getName()+" => "+body);
							field.set(EPubStructure.MetaData.this, body);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		
	}
	/**
	 * Collects each itemref idref under the given spine element in document order, once a parse
	 * over that element runs.
	 */
	class SpineData{
		ArrayList<String> mResourceOrderList = new ArrayList<String>();
		SpineData(Element spineData){
			android.sax.Element item = spineData.getChild(PACKAGE_DEFAULT_NAMESPACE, "itemref");
			item.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					String idref = attributes.getValue("idref");
					mResourceOrderList.add(idref);
					EPubStructure.logD("Package : set attribute  => "+idref);
				}
			});
		}
	}
	/**
	 * Each chapter path joins the root, the media directory and the item's content src. The first
	 * path outside the root, or the first failed ContentProtecter step, returns false, leaving
	 * earlier chapters already processed. An empty list returns true.
	 */
	public boolean obfuseBook(){
		if(mChapterList != null){
			for(int i=0;i<mChapterList.size();i++){
				String file = mRootDir+"/"+mMediaDir+File.separator+mChapterList.get(i).getContentSrc();
				if(!isWithinRoot(file)) return false;
				int length = (int)new File(file).length();
				ContentProtecter protecter = ContentProtecter.getInstance(file, length);
				if(!protecter.createDefuscateKeyFile()) return false;
				if(!protecter.obfuscate()) return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Chapter is 1-based like the ChapterItem ids, so Chapter 1 handles index 0; a number outside
	 * the list matches nothing and still returns true.
	 */
	public boolean obfuseBook(int Chapter){
		int pos = Chapter - 1;
		if(mChapterList != null){
			for(int i=0;i<mChapterList.size();i++){
				if(i == pos){
					String file = mRootDir+"/"+mMediaDir+File.separator+mChapterList.get(i).getContentSrc();
					if(!isWithinRoot(file)) return false;
					int length = (int)new File(file).length();
					ContentProtecter protecter = ContentProtecter.getInstance(file, length);
					if(!protecter.createDefuscateKeyFile()) return false;
					if(!protecter.obfuscate()) return false;
				}
			}
		
			return true;
		}
		return false;
	}
	
	private void insertToChapterDB() {
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links before comparing. The trailing separator stops
	 * a sibling such as /data/book2 from passing for root /data/book. An IOException counts as
	 * outside.
	 */
	private boolean isWithinRoot(String path) {
		try {
			String base = new File(String.valueOf(mRootDir)).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}

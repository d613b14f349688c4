package com.cyvoria.eReader.viewer.epub3;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.util.cypto.Cryptable;
import com.cyvoria.eReader.viewer.BookEnumType;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EPub3Structure implements Cryptable{
	public static final String PACKAGE_XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";
	public static final String PACKAGE_DEFAULT_NAMESPACE = "http://www.idpf.org/2007/opf";
	public static final String PACKAGE_DEFAULT_NAMESPACE_DC = "http://purl.org/dc/elements/1.1/";
	public static final String NCX_DEFAULT_NAMESPACE = "http://www.daisy.org/z3986/2005/ncx/";
	
	/**
	 * Metadata read from the OPF as the last step of parse(); it stays null until that step is
	 * reached.
	 */
	private EPubBaseStructure.EpubInfo mEpubInfo;
	String LOGTAG = this.getClass().getSimpleName();
	protected String mRootDir = null;
	/**
	 * Directory of the OPF relative to mRootDir. parseContainer builds it with a leading slash
	 * (for example "/OEBPS"), so joined paths look like root + "/" + "/OEBPS" + "/" + file.
	 */
	protected String mSourceDir= "";
	/**
	 * Reading direction; it keeps "ltr" unless the spine carries a page-progression-direction
	 * value.
	 */
	String mDirection = "ltr";
	String mOpfFileName= "";
	String mNavFileName= "";
	String mCoverFileName= "";
	
	public EPub3Structure(String baseDir, String encryptType, BookEnumType.EncryptType type) {
		mRootDir = baseDir;
	}

	public EPub3Structure(String baseDir) {
		this(baseDir, null, BookEnumType.EncryptType.UNENCRPT);
	}
	
	public String getNavFileName() {
		return mNavFileName;
	}
	
	public String getmDirection() {
		return mDirection;
	}

	public EPubBaseStructure.EpubInfo getEpubInfo(){
		return mEpubInfo;
	}
	
	/**
	 * Each stream is opened in parse() and closed in the finally block of the method that consumes
	 * it.
	 */
	private InputStream containerIns;
	private InputStream OpfIns;
	private InputStream NavIns;
	
	/**
	 * Filled by parseNavFile in navigation order; entries are only ever appended.
	 */
	ArrayList<ChapterItem> mChapterList = new ArrayList<ChapterItem>();
	/**
	 * Returns false if the OPF or navigation file cannot be opened or parsed. A failure to read
	 * container.xml only switches the OPF location to defaults.
	 */
	public boolean parse() {
		//读container.xml
		try {
			File containerFile = new File(EPubBaseStructure.getMetaFilePath(mRootDir));
			containerIns = new BufferedInputStream(new FileInputStream(containerFile));
			parseContainer();

		} catch (FileNotFoundException error) {
			// With no container.xml and no values already set, the OPF is assumed to be at
			// root/OEBPS/content.opf, with no leading slash on the directory this time.
			if (mSourceDir.length() == 0 && mOpfFileName.length() == 0) {
				mSourceDir = "OEBPS";
			}
			if (mOpfFileName.length() == 0) {
				mOpfFileName = "content.opf";
			}
		} catch (Exception e2) {
			if (mSourceDir.length() == 0 && mOpfFileName.length() == 0) {
				mSourceDir = "OEBPS";
			}
			if (mOpfFileName.length() == 0) {
				mOpfFileName = "content.opf";
			}
			e2.printStackTrace();
		}
		//读content.opf
		try {
			
			// Opening the OPF here makes a missing package file end parse() with false before
			// anything is rewritten.
			File opfFile = new File(mRootDir + "/" +mSourceDir+"/"+mOpfFileName);
			OpfIns =new BufferedInputStream(new FileInputStream(opfFile));
			
			String filename= mRootDir + "/" +mSourceDir+"/"+mOpfFileName ;
			
			// Escape bare ampersands so the file parses as XML
			StringBuilder sb = new StringBuilder();
			String line = null;
			BufferedReader br = null;
			BufferedWriter bw = null;
			try {
				br = new BufferedReader(new FileReader(filename));
				
				while ((line = br.readLine()) != null) {
					// Matches an '&' not followed by amp, lt, gt, quot, apos or a decimal/hex
					// character reference ending in ';'. For example "A & B" becomes "A &amp; B",
					// while "&amp;" and "&#38;" stay as they are, and "&nbsp;" becomes
					// "&amp;nbsp;".
					String bareAmpersand = "(&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9A-Fa-f]+);))";
					String replace = "&amp;";
					line = line.replaceAll(bareAmpersand, replace);
					
					// Lines are rejoined with '\n', so the rewritten file always uses LF line
					// endings.
					sb.append(line).append('\n');
					LogUtil.d("", "line: " + line);
				}
				
			} catch (IOException e) {
				FileUtil.safeClose(br);
				throw e;
			}
			
			try {
				// Writes the escaped text back over the OPF file so the SAX parse below reads
				// well-formed XML.
				bw = new BufferedWriter(new FileWriter(filename), 8192);
				bw.write(sb.toString());
			} catch (IOException ex) {
			} finally {
				FileUtil.safeClose(br);
				FileUtil.safeClose(bw);
			}
			
			// This call must come before the navigation path is built, because it is what sets
			// mNavFileName.
			parseDotOpf();
			
			// The nav href is relative to the OPF directory, so it is joined to the same root and
			// source directory as the OPF.
			String filename1= mRootDir + "/" +mSourceDir+"/"+mNavFileName;
			
			StringBuilder sb1 = new StringBuilder();
			String line1 = null;
			BufferedReader br1 = null;
			BufferedWriter bw1 = null;
			try {
				br1 = new BufferedReader(new FileReader(filename1));
				
				while ((line1 = br1.readLine()) != null) {
					String bareAmpersand = "(&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9A-Fa-f]+);))";
					String replace = "&amp;";
					line1 = line1.replaceAll(bareAmpersand, replace);
					
					sb1.append(line1).append('\n');
					LogUtil.d("", "line: " + line1);
				}
				
			} catch (IOException e) {
				FileUtil.safeClose(br1);
				throw e;
			}
			
			try {
				bw1 = new BufferedWriter(new FileWriter(filename1), 8192);
				bw1.write(sb1.toString());
			} catch (IOException ex) {
			} finally {
				FileUtil.safeClose(br1);
				FileUtil.safeClose(bw1);
			}
			
			File navFile = new File(filename1);
			NavIns =new BufferedInputStream(new FileInputStream(navFile));
			parseNavFile();
			// Metadata is read separately from the (already escaped) OPF file by path.
			mEpubInfo = EPubBaseStructure.getEpubInfoFromOPF(mRootDir + "/" +mSourceDir+"/"+mOpfFileName );
		} catch (FileNotFoundException e) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Uses DOM. It picks the nav element that has an attribute value containing "toc" (such as
	 * epub:type="toc"), or failing that "page-list". It then turns each direct li/a link of that
	 * list into a ChapterItem with sequential ids starting at 1.
	 */
	public void parseNavFile() throws Exception {
		Node mainNavElement = null;
		Node tocNavElement = null;
		Node pageNavElement = null;
		Node tocUlElement = null;
		Node pageUlElement = null;
		int id = 1;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setIgnoringElementContentWhitespace(true);
	    factory.setIgnoringComments(true);

	    try {
	      DocumentBuilder builder = factory.newDocumentBuilder();
	      Document document = builder.parse(NavIns);
	      NodeList mainNavElementList = document.getElementsByTagName("nav");
	      for (int i = 0; i < mainNavElementList.getLength(); i++) {
		        // Checks attribute values by substring, stops at the first matching attribute, and
		        // a later matching nav replaces an earlier one.
		        for (int j = 0; j < mainNavElementList.item(i).getAttributes().getLength(); j++) {
		        	if (mainNavElementList.item(i).getAttributes().item(j).getNodeValue().contains("toc")) {
		        		mainNavElement = mainNavElementList.item(i);
		        		break;
		        	} else if (mainNavElementList.item(i).getAttributes().item(j).getNodeValue().contains("page-list")) {
		        		pageNavElement = mainNavElementList.item(i);
		        		break;
		        	}
		        }
		        
			}
	      
	      if (mainNavElement != null) {
	    	  NodeList tocelement = mainNavElement. getChildNodes();
	    	  for (int i = 0; i < tocelement.getLength(); i++) {
	    		  // If several ol children exist, the last one is kept.
	    		  if (tocelement.item(i).getNodeName().equals("ol")) {
	    			  tocUlElement = tocelement.item(i);
	    		  }
	    	  }
	      }
	      
	      if (pageNavElement != null) {
	    	  NodeList pageelement = pageNavElement. getChildNodes();
	    	  for (int i = 0; i < pageelement.getLength(); i++) {
	    		  if (pageelement.item(i).getNodeName().equals("ul")) {
	    			  pageUlElement = pageelement.item(i);
	    		  }
	    	  }
	      }

	      if (tocUlElement != null||pageUlElement!=null) {
	    	NodeList liList = null;
	    	// The table of contents wins; the page list is used only when no toc ol was found.
	    	if (tocUlElement != null) {
	    		liList = tocUlElement.getChildNodes();
			}else if (pageUlElement!=null) {
				liList = pageUlElement.getChildNodes();
			}
	    	
	        if (liList != null) {
	        	for (int i = 0; i < liList.getLength(); i++) {
	    				// Only direct li children and their direct a children are visited, so
	    				// links inside nested sublists are not turned into chapters.
	    				if (liList.item(i).getNodeName().equals("li")) {
	    					NodeList aList = liList.item(i).getChildNodes();
	    					for (int j = 0; j < aList.getLength(); j++) {
	    						if (aList.item(j).getNodeName().equals("a")) {
	    							for (int k = 0; k < aList.item(j).getAttributes().getLength(); k++) {
	    								if (aList.item(j).getAttributes().item(k).getNodeName().equals("href")) {
	    									ChapterItem chapter = new ChapterItem();
											// Substring test: with a cover href
											// "Text/cover.xhtml", a link "cover.xhtml" gets the
											// fixed cover label instead of its link text.
											if(mCoverFileName.contains(aList.item(j).getAttributes().item(k).getNodeValue())){
												chapter.navLabel = "封面";
											}else{
												chapter.navLabel = aList.item(j).getTextContent();
											}
											// id advances only for emitted links, so three links
											// get ids "1", "2" and "3" in document order.
											chapter.id = String.valueOf(id);
											// The raw href is kept, including any "#fragment".
											// obfuseBook compares it by equality with spine hrefs,
											// so a link like "ch1.xhtml#s2" never matches
											// "ch1.xhtml".
											chapter.content_src = aList.item(j).getAttributes().item(k).getNodeValue();
											mChapterList.add(chapter);
											id++;
	    								}
	    							}
	    						}
	    					}
	    				}
	    			}
	        }
	        
	      }
	      
	      for (ChapterItem cha: mChapterList){
	    	  LogUtil.d(LOGTAG, "mChapterList() Chapter " + cha.id+",content_src: "+ cha.content_src);
	      }  
		  
	    }  catch (Exception ex) {
	      ex.printStackTrace();
	      throw ex;
	    } finally {
	      NavIns.close();
	    }
	}

	/**
	 * Maps spine position ("1", "2", ...) to the manifest href. index is an instance field and is
	 * not reset between parses.
	 */
	Map<String, String> pageList = new HashMap<String, String>();
	int index = 1;
	/**
	 * SAX parse through android.sax. Manifest items are stored as id to href, and each spine
	 * itemref looks up its idref at the moment it is read. The manifest must therefore precede the
	 * spine in the document, or the stored values are null.
	 */
	public void parseDotOpf() throws Exception {
		RootElement root = new RootElement(PACKAGE_DEFAULT_NAMESPACE, "package");
	
		final Map<String, String> manifestMap = new HashMap<String, String>();
		root.getChild(PACKAGE_DEFAULT_NAMESPACE,"manifest")
			.getChild(PACKAGE_DEFAULT_NAMESPACE, "item")
			.setStartElementListener(new StartElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					
					String id = attributes.getValue("id");
					String href = attributes.getValue("href");
					String mediatype = attributes.getValue("properties");
					// properties is compared whole, so a value like "nav scripted" is not treated
					// as the navigation item.
					if (mediatype != null && mediatype.equals("nav")) {
						mNavFileName = href;
						manifestMap.put(id, href);
						return;
					} else if (mediatype != null && mediatype.equals("cover-index")) {
						mCoverFileName = href;
						manifestMap.put(id, href);
						return;
					}
					// Items without an href are left out of the map; nav and cover items were
					// already recorded above.
					if (href == null || href.equals("")) {
						return;
					}

					manifestMap.put(id, href);
					
				}
			});
		
		Element spine = root.getChild(PACKAGE_DEFAULT_NAMESPACE,"spine");
		spine.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {

				String dir = attributes.getValue("page-progression-direction");
				// Any value longer than one character is accepted, such as "rtl" or "ltr".
				if (dir != null && dir.length() > 1) {
					mDirection = dir;
				}
				LogUtil.d(LOGTAG, "parseDotOpf() dir " + dir);
					
			}
		});
		spine.getChild(PACKAGE_DEFAULT_NAMESPACE, "itemref")
				.setStartElementListener(new StartElementListener() {

					@Override
					public void start(Attributes attributes) {

						String idref = attributes.getValue("idref");
						// An idref that is absent from the manifest stores a null href for that
						// position.
						pageList.put(String.valueOf(index), manifestMap.get(idref));
						LogUtil.d(LOGTAG, "parseDotOpf() PageNo "+ index+", "+manifestMap.get(idref));
						index++;
					}
				});

		
		try {
			Xml.parse(OpfIns, Xml.Encoding.UTF_8, root.getContentHandler());
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			OpfIns.close();
		}
	}
	
	public String getMediaPath() {
		return mSourceDir;
	}
	
	public ArrayList<ChapterItem> getChapterItems() {
		return mChapterList;
	}
	public Map<String, String> getPageListMap() {
		return pageList;
	}
	
	
	public static final String CONTAINER_DEFAULT_NAMESPACE = "urn:oasis:names:tc:opendocument:xmlns:container";

	public boolean encrypt(String outEpubPath) {
		return true;
	}

	public boolean decrypt(String outDir) {
		
		return true;
	}
	
	/**
	 * For each rootfile, splits full-path on "/". "OEBPS/content.opf" gives mSourceDir "/OEBPS"
	 * and mOpfFileName "content.opf". "a/b/pkg.opf" gives "/a/b", and "pkg.opf" gives an empty
	 * directory. With several rootfiles the last one wins, since both fields are reset each time.
	 */
	private void parseContainer() throws IOException, SAXException  {
		RootElement root = new RootElement(CONTAINER_DEFAULT_NAMESPACE, "container");
		root.getChild(CONTAINER_DEFAULT_NAMESPACE,"rootfiles")
				.getChild(CONTAINER_DEFAULT_NAMESPACE, "rootfile")
				.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						final String path = attributes.getValue("full-path");
						StringTokenizer st = new StringTokenizer(path, "/");
						LogUtil.d(LOGTAG, "path = " + path);
						mSourceDir="";
						mOpfFileName = "";
						String[] sourcedir = path.split("/");
						if (sourcedir.length > 1) {
							int j =sourcedir.length; 
							int i=0;
							for (String dir : sourcedir) {
								i++;
								if (i == j) {
									mOpfFileName = dir;
								}else{
									mSourceDir=mSourceDir+"/"+dir;
								}
							}
						}else{
							mOpfFileName = path;
						}
						
						LogUtil.d(LOGTAG, "mMediaDir = " + mSourceDir +
								", mPackageFileName = " + mOpfFileName);
					}
				});
		try {
			Xml.parse(containerIns, Xml.Encoding.UTF_8, root.getContentHandler());
		} finally {
			containerIns.close();
		}
		
	}
	
	/**
	 * Always reports true; the result of the whole-spine pass is not passed back.
	 */
	public boolean obfuseBook() {
		
		obfuseBookPage();
		return true;
	}
	
	public boolean obfuseBook(int chapterNo) {
		LogUtil.d(LOGTAG, "obfuseBook : mChapterList.size():"+ mChapterList.size());
		String chapterId = "";
		if (mChapterList != null && pageList != null) {
			for (int pageNo = 1; pageNo <= pageList.size(); pageNo++) {
				String page = pageList.get(String.valueOf(pageNo));
				if(page != null){
					for (ChapterItem chapter : mChapterList) {
						if (page.equals(chapter.getContentSrc())) {
							chapterId = chapter.getId();
						}
					}
					
					if (!chapterId.equals("")
							&& Integer.valueOf(chapterId) == chapterNo) {
						
						LogUtil.d(LOGTAG, "obfuseBookChapter : page:"+ page );
						String obfusedFN = mRootDir +  "/" +mSourceDir+File.separator+page;
						File Obfusecontent = new File(obfusedFN);
						
						// Only .xhtml or .html files are processed, and a file whose name appears
						// within mNavFileName (such as "nav.xhtml") is skipped.
						if ((Obfusecontent.getName().endsWith(".xhtml")||Obfusecontent.getName().endsWith(".html")) && 
								!mNavFileName.contains(Obfusecontent.getName())) {
								// File length is narrowed to int before it is passed to the
								// protecter.
								ContentProtecter protecter = ContentProtecter.getInstance(obfusedFN, (int)Obfusecontent.length());
								LogUtil.d(LOGTAG, "obfuseBookChapter : protecter"+protecter);
								if(protecter.createDefuscateKeyFile()){
									if(!protecter.obfuscate())
										return false;
								}
								else
									return false;
								
						}
					}
				}
				
			
			}
			
			return true;
		}
		
		
		return false;
	}
	
	
	/**
	 * Iterates the HashMap directly, so pages are processed in no defined order; the first failure
	 * returns false.
	 */
	public boolean obfuseBookPage() {
		if (pageList != null) {
			for (Map.Entry<String, String> entry : pageList
					.entrySet()) {
				final String page = entry.getValue();
				String obfusedFN = mRootDir +  "/" +mSourceDir+File.separator+page;
				
				File Obfusecontent = new File(obfusedFN);
				
				if ((Obfusecontent.getName().endsWith(".xhtml")||Obfusecontent.getName().endsWith(".html")) &&
						!mNavFileName.contains(Obfusecontent.getName())) {

					ContentProtecter protecter = ContentProtecter.getInstance(obfusedFN, (int)Obfusecontent.length());
					LogUtil.d(LOGTAG, "obfuseBookPage : protecter"+protecter);
					if(protecter.createDefuscateKeyFile()){
						if(!protecter.obfuscate())
							return false;
					}
					else
						return false;
				}
			
			}
			
			return true;
		}
		return false;
	}
	
	public boolean obfuseBookPage(int pageNo) {
		if (pageList != null) {
			
			// Keys are decimal strings, so pageNo 1 looks up "1".
			final String page = pageList.get(String.valueOf(pageNo));
			if(page != null){
				String obfusedFN = mRootDir +  "/" +mSourceDir+File.separator+page;
				
				File Obfusecontent = new File(obfusedFN);
				
				if ((Obfusecontent.getName().endsWith(".xhtml")||Obfusecontent.getName().endsWith(".html")) &&
						!mNavFileName.contains(Obfusecontent.getName())) {

					ContentProtecter protecter = ContentProtecter.getInstance(obfusedFN, (int)Obfusecontent.length());
					// A null protecter skips both steps and still counts as success.
					if (protecter != null) {
						if(!protecter.createDefuscateKeyFile())
							return false;
					}
						
					if (protecter != null) {
						if(!protecter.obfuscate())
							return false;
					}
					LogUtil.d(LOGTAG, "obfuseBookPage : protecter "+protecter+", success");
				}
			}
			return true;
			
		}
		return false;
	}
}

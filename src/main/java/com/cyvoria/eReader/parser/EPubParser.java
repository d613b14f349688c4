/*
 * Reads an unpacked EPUB folder in three stages: container.xml gives the package (OPF) path, the
 * OPF gives metadata, manifest items and spine order, and the nav or NCX file gives the table of
 * contents. parse() runs these stages in a fixed order over shared fields, so each stage sees what
 * earlier ones stored, such as the content folder, the cover href and the EPUB version. On a
 * book's first parse it can also rewrite files on disk: XHTML files move out of subfolders into
 * the content folder, and the OPF manifest is regenerated to match. A marker folder is then
 * created so later parses skip that step. The results are a chapter list, a page list numbered in
 * spine order and metadata, and the page list picks which files obfuseAllFile and
 * obfuseChapterFile hand to ContentProtecter.
 */
package com.cyvoria.eReader.parser;

import com.cyvoria.eReader.parser.data.XmlTagData;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EPubParser
{
	/**
	 * Manifest item tags kept by parseOPF: the nav item, the NCX item and every XHTML item, in
	 * manifest order. Outside BookLife mode, filterContentFileList reorders them to spine order
	 * and drops any the spine does not reference.
	 */
	private ArrayList< XmlTagData > mContentFileList;
	/**
	 * Spine itemref tags in document order, filled by parseOPF and read by filterContentFileList
	 * and parseReadList. parse sets this to null at the end and parseOPF adds to it, so parse can
	 * be called only once per instance.
	 */
	private ArrayList< XmlTagData > mContentReadList;
	/**
	 * Table of contents entries, built from the nav/NCX file, or from the spine when that yields
	 * none. checkChapterFile then validates them and fillReadList may reorder them.
	 */
	private ArrayList< ChapterItem > mChapterList;
	/**
	 * Entry being assembled while parseChapterList walks an NCX: a navPoint creates it, text
	 * labels it, and content completes and appends it.
	 */
	private ChapterItem mCurrentParseChapter;
	/**
	 * Pages in spine order, keyed "1", "2", ... with the href relative to the content folder as
	 * value. Because this is a HashMap, iteration does not follow key order.
	 */
	private Map< String, String > mPageList;

	private EPubBaseStructure.EpubInfo mEPubInfo;

	/**
	 * Href of the nav (EPUB 3) or NCX item, relative to the content folder; null when the manifest
	 * has neither.
	 */
	private String mPath_Chapter;
	/**
	 * OPF path relative to the root, taken from the first rootfile full-path in container.xml.
	 */
	private String mPath_OPF;
	private String mPath_Root;
	/**
	 * Folder of the OPF relative to the root, with a trailing slash, e.g. "OEBPS/". It is "" when
	 * the OPF sits at the root, and manifest hrefs are resolved against it.
	 */
	private String mPath_Content;
	private String mMetaCover;

	/**
	 * Set by parseOPF, and true only when the package version is exactly "3.0". It decides which
	 * branch of parseChapterList reads the TOC.
	 */
	private boolean isEpub3;
	/**
	 * Page progression direction: "rtl" unless parseOPF sets "ltr" for BookLife or the spine's
	 * page-progression-direction supplies a value.
	 */
	private String mDirection;

	/**
	 * Set when a checkFileStructure callback actually moved a nav or content file; only then is
	 * the manifest rewritten.
	 */
	private boolean haveResetHtml;
	/**
	 * Whether the isCheckStructure marker existed when parse started; when true, the file
	 * rewriting in checkFileStructure is skipped.
	 */
	private boolean isCheckStructure;
	/**
	 * Result of isReflowable(String) for the current OPF; it gates fillReadList.
	 */
	private boolean isReflowable;
	/**
	 * Hrefs of image/jpeg manifest items, collected only in BookLife mode.
	 */
	private ArrayList<String> mContentImageList;

	/**
	 * The root gets a trailing "/" so relative paths such as mPath_OPF can be appended directly,
	 * e.g. "/data/book" becomes "/data/book/". Nothing is read from disk until parse.
	 */
	public EPubParser( String rootPath )
	{
		mPath_Content = "";
		mContentFileList = new ArrayList<XmlTagData>();
		mContentReadList = new ArrayList<XmlTagData>();
		mChapterList = new ArrayList< ChapterItem >();
		mPageList = new HashMap< String, String >();
		mContentImageList = new ArrayList< String >();

		isEpub3 = false;
		mDirection = "rtl";

		mPath_Root = rootPath;

		if ( !mPath_Root.endsWith( "/" ) )
		{
			mPath_Root += "/";
		}

		haveResetHtml = false;
		isCheckStructure = false;
		isReflowable = true;
	}

	/**
	 * Decides layout with its own DOM parse of the OPF, separate from parseOPF. The first
	 * rendition:layout meta whose trimmed, lowercased text is "pre-paginated" or "fixed" gives
	 * false, and "reflowable" gives true. Any other value lets the scan go on. A missing file, no
	 * matching meta or any exception all give true; e.g. text " Pre-Paginated " gives false.
	 */
	private boolean isReflowable(String contentOpfPath)
	{
		try
		{
			File contentOpfFile = new File(contentOpfPath);
			if (!contentOpfFile.exists())
			{
				System.err.println("content.opf not found: " + contentOpfPath);
				return true;
			}

			// ====== XML 解析 ======
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// 不載入外部實體
			try
			{
				// External general and parameter entities are turned off so the parse reads only
				// the OPF itself. A parser that rejects these features is used with its own
				// defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException ignored)
			{
				// 此解析器不支援這些設定
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			FileInputStream fis = new FileInputStream(contentOpfFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			Document doc;
			// Both streams are closed in finally, so the file handle is released even when parsing
			// throws.
			try
			{
				doc = builder.parse(bis);
			}
			finally
			{
				bis.close();
				fis.close();
			}
			doc.getDocumentElement().normalize();

			// ====== 取出所有 <meta> 節點 ======
			NodeList metaList = doc.getElementsByTagName("meta");

			for (int i = 0; i < metaList.getLength(); i++)
			{
				Element meta = (Element) metaList.item(i);

				// 檢查 property 屬性
				if ("rendition:layout".equals(meta.getAttribute("property")))
				{
					String layoutType = meta.getTextContent().trim().toLowerCase();

					if (layoutType.equals("pre-paginated") || layoutType.equals("fixed"))
						return false; // 固定版面
					else if (layoutType.equals("reflowable"))
						return true;  // 重排式版面
				}
			}

			// 沒有可判斷的 rendition:layout
			return true; // 預設 reflowable
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// 發生錯誤時，預設回傳 reflowable
		return true;
	}

	/**
	 * Same as parse(false), the non-BookLife path, which filters the manifest to spine order and
	 * may add placeholder chapters.
	 */
	public boolean parse()
	{
		return parse( false );
	}

	/**
	 * Runs the whole pipeline. It returns false only when container.xml, the OPF path or the OPF
	 * file is missing or outside the root, or when checkFileStructure fails; otherwise it returns
	 * true even with no chapters. BookLife makes "ltr" the default direction, collects JPEG hrefs
	 * and skips filterContentFileList and fillReadList.
	 */
	public boolean parse( boolean isBookLife )
	{
		if ( !new File( getContainerFilePath() ).exists() )
		{
			return false;
		}

		// The marker is read before any rewrite. It is created only at the end of a successful
		// parse, so a failed check leaves it absent and the check runs again next time.
		isCheckStructure = isCheckStructure();
		parseContainer( getContainerFilePath() );

		// The OPF path comes from the book's own container.xml, so it is checked against the root
		// before use; a path such as "../x.opf" stops the parse.
		if ( mPath_OPF == null || !isInsideRoot( mPath_Root + mPath_OPF ) || !new File( mPath_Root + mPath_OPF ).exists() )
		{
			return false;
		}

		// Derives mPath_Content: a trailing slash is dropped, then everything up to the last "/"
		// is kept. "OEBPS/content.opf" gives "OEBPS/", while "content.opf" leaves "".
		String opfPath = mPath_OPF;
		if ( opfPath.endsWith( "/" ) )
		{
			opfPath = opfPath.substring( 0, opfPath.lastIndexOf( "/" ) );
		}
		
		if ( opfPath.contains( "/" ) )
		{
			mPath_Content = opfPath.substring( 0, opfPath.lastIndexOf( "/" ) ) + "/";
		}
	
		// Must run before parseOPF, because it may rewrite the manifest hrefs that parseOPF then
		// reads.
		if ( !isCheckStructure )
		{
			if ( !checkFileStructure() )
				return false;
		}
		// Created before parseOPF because its callbacks write version, title, creator, cover and
		// layout flags straight into it.
		mEPubInfo = new EPubBaseStructure.EpubInfo();
		
		if(isBookLife)
		{
			parseOPF( mPath_Root + mPath_OPF, true );
		}
		else
		{
			parseOPF( mPath_Root + mPath_OPF );
		}
		// Re-reads the same OPF after parseOPF. Only this value, not mEPubInfo.isFX, gates
		// fillReadList below.
		isReflowable = isReflowable(mPath_Root + mPath_OPF);

		// Must run before parseReadList, which then matches itemrefs against the spine-ordered
		// list.
		if(!isBookLife)
			filterContentFileList();

		// The chapter path comes from the book and is relative to the content folder, hence the
		// root check.
		if ( mPath_Chapter != null && isInsideRoot( getContentPath() + mPath_Chapter ) && new File( getContentPath() + mPath_Chapter ).exists() )
			parseChapterList( getContentPath() + mPath_Chapter );

		// Drops any NCX entry parseChapterList left half-built.
		mCurrentParseChapter = null;
		
		// With no TOC entries the spine itself becomes the chapter list; either way the page list
		// is filled.
		parseReadList( mChapterList == null || mChapterList.size() == 0 );

		if ( mChapterList != null && mChapterList.size() > 0 )
		{
			// Resolves each entry's file and renumbers ids; entries whose file cannot be found are
			// dropped here.
			checkChapterFile();
		}


		if ( !isBookLife && isReflowable )
		{
			if ( mChapterList != null && mContentFileList != null )
			{
				// Fewer chapters than spine files means at least one file has no entry, which
				// fillReadList fills with a hidden placeholder.
				if ( mChapterList.size() < mContentFileList.size() )
				{
					fillReadList();
				}
			}
		}

		// The spine tags are no longer needed once pages and chapters are built.
		mContentReadList = null;
		// The marker is set only on success, and only when it was absent at the start.
		if ( !isCheckStructure )
		{
			setIsCheckStructure();
		}
		
		return true;
	}
	/**
	 * 將 manifest 中的檔案清單過濾成與 spine（翻頁順序）一致的順序。
	 * 
	 * 執行時機：parseOPF 解析完 item 與 itemref 後。
	 * 分工：Nav 檔案交給 parseChapterList 產目錄；mContentFileList 僅保留翻頁用順序。
	 */
	private void filterContentFileList()
	{
		// When two manifest items share an id, the later one wins.
		Map<String, XmlTagData> idToItem = new HashMap<>();
		for (XmlTagData item : mContentFileList)
		{
			String id = item.attrs.get("id");
			if (id != null && !id.isEmpty())
				idToItem.put(id, item);
		}

		ArrayList<XmlTagData> filteredList = new ArrayList<>();
		// Walks itemrefs in spine order, skipping unknown idrefs and adding a repeated idref
		// twice. For example, manifest [nav, c1, c2] with spine [c2, c1] leaves [c2, c1], dropping
		// the nav item because the spine does not list it.
		for (XmlTagData ref : mContentReadList)
		{
			String idref = ref.attrs.get("idref");
			if (idref == null || idref.isEmpty())
				continue;
			XmlTagData item = idToItem.get(idref);
			if (item != null)
				filteredList.add(item);
		}
		// The same list object is kept and refilled, not replaced.
		mContentFileList.clear();
		mContentFileList.addAll(filteredList);
	}

	
	/**
	 * Flattens folder-nested XHTML files into the content folder and regenerates the OPF manifest
	 * to match. A nav item goes through resetNavTagPath, and any other XHTML item whose href
	 * contains "/" goes through resetHtmlTagPath; when that returns true, the item's href is cut
	 * to the file name. Returns true when nothing moved, leaving the OPF untouched, or when the
	 * rewrite succeeded, and false on an IO error.
	 */
	private boolean checkFileStructure()
	{
		final ArrayList<XmlTagData> items = new ArrayList<XmlTagData>();
		Map<String, Boolean> checkList = new HashMap<String, Boolean>();
		checkList.put("item", false);

		XmlParser.parseFile(mPath_Root + mPath_OPF, checkList, new XmlParser.XmlParserListener()
		{
			@Override
			public boolean onGetStartTag(XmlTagData tag)
			{
				if ( tag.attrs.containsKey( "media-type" ) && tag.attrs.get( "media-type" ).equals( "application/xhtml+xml" ) )
				{
					// The properties value must be exactly "nav"; a list such as "nav scripted"
					// falls to the next branch.
					if ( tag.attrs.containsKey( "properties" ) && tag.attrs.get( "properties" ).equals( "nav" ) )
					{
						if(resetNavTagPath(tag.attrs.get("href")))
						{
							// For example, "xhtml/nav.xhtml" becomes "nav.xhtml", where
							// resetNavTagPath wrote the file.
							String[] temps = tag.attrs.get("href").split("/");
							String fileName = temps[temps.length - 1];
							
							tag.attrs.put("href", fileName);
							items.add(tag);
	
							haveResetHtml = true;	
						}
						else
						{
							items.add( tag );
						}
					}
					else if ( tag.attrs.containsKey( "href" ) && tag.attrs.get( "href" ).contains( "/" ) )
					{
						if(resetHtmlTagPath(tag.attrs.get("href")))
						{
							String[] temps = tag.attrs.get("href").split("/");
							String fileName = temps[temps.length - 1];
							
							tag.attrs.put("href", fileName);
							items.add(tag);
							
							haveResetHtml = true;
						}
						else
						{
							items.add( tag );
						}
					}
					else
					{						
						items.add( tag );
					}
				}
				else
				{
					items.add( tag );
				}
				// Returning false keeps the walk going so every manifest item is collected, moved
				// or not.
				return false;
			}
		});

		// An OPF whose items all stayed in place is not rewritten.
		if (!haveResetHtml)
			return true;

		// Each collected item is written back as a self-closing tag with its attributes, one per
		// line, including items that were not moved.
		StringBuilder newContent = new StringBuilder();
		for ( int i = 0; i < items.size(); i++ )
		{
			XmlTagData tag = items.get( i );

			String attrString = "";

			if ( tag.attrs != null && tag.attrs.size() > 0 )
			{

				for ( Iterator< Map.Entry< String, String > > iter = tag.attrs.entrySet().iterator(); iter.hasNext(); )
				{
					Map.Entry< String, String > entry = iter.next();

					String key = entry.getKey();
					String val = entry.getValue();
					attrString = attrString + " " + key + "=\"" + val + "\"";
				}

			}

			newContent.append( "<" + tag.name + attrString + "/>" );
			newContent.append( "\n" );
		}

		BufferedReader br = null;
		BufferedWriter bw = null;

		try
		{
			String line = null;

			boolean start = false;

			br = new BufferedReader( new FileReader( mPath_Root + mPath_OPF ) );

			StringBuilder content = new StringBuilder();
			// Copies the OPF line by line. The line containing the literal "<manifest>" is kept
			// and followed by the new items, then lines are dropped until the one containing
			// "</manifest>". That closing line is kept because start is cleared before the append
			// check. A manifest start tag with attributes never matches, so the copy is then
			// unchanged.
			while ( ( line = br.readLine() ) != null )
			{
				if ( line.contains( "<manifest>" ) )
				{
					content.append( line );
					content.append( "\n" );
					content.append( newContent );
					start = true;
				}
				else if ( line.contains( "</manifest>" ) )
				{
					start = false;
				}

				if ( !start )
				{
					content.append( line );
					content.append( "\n" );
				}
			}

			// The new text goes to a "_tmp" sibling first; the original is deleted only after that
			// copy is written and closed.
			bw = new BufferedWriter( new FileWriter( mPath_Root + mPath_OPF + "_tmp" ) );
			bw.append( content.toString() );
			bw.close();

			br.close();
			
			new File( mPath_Root + mPath_OPF ).delete();
			new File( mPath_Root + mPath_OPF + "_tmp" ).renameTo( new File( mPath_Root + mPath_OPF ) );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			FileUtil.safeClose( bw );
			FileUtil.safeClose( br );
			bw = null;
			br = null;
		}

		return true;
	}
	
	/**
	 * Moves the nav document to the content folder root and strips a link folder from its text. It
	 * returns false, leaving file and href alone, when either path leaves the root, the file is
	 * missing, another file already has the target name, or no a href contains "/". E.g. nav
	 * "xhtml/nav.xhtml" linking "text/ch1.xhtml" is written as "<content>/nav.xhtml" with "text/"
	 * removed, so the link reads "ch1.xhtml".
	 */
	private boolean resetNavTagPath(String nowHref)
	{
		final String[] tmp = nowHref.split("/");
		final String toFileName = tmp[tmp.length - 1];

		if ( !isInsideRoot( mPath_Root + mPath_Content + nowHref ) || !isInsideRoot( mPath_Root + mPath_Content + toFileName ) )
			return false;
		
		final String filePath = mPath_Root + mPath_Content + nowHref;
		final String tmpFilePath = mPath_Root + mPath_Content + toFileName + "_tmp";
		final String targetFilePath = mPath_Root + mPath_Content + toFileName;
		
		File file = new File( filePath );
		if ( !file.exists() )
			return false;
		// Refuses to overwrite an existing file of the target name. When the href has no folder,
		// source and target are the same file, which is rewritten in place.
		if ( !nowHref.equals( toFileName ) && new File( targetFilePath ).exists() )
			return false;
		final ArrayList<String> folderPathList = new ArrayList<>();
		Map<String, Boolean> checkList = new HashMap< String, Boolean >();
		checkList.put( "a", true );
		
		
		XmlParser.parseFile( filePath, checkList, new XmlParser.XmlParserListener()
		{
			
			@Override
			public boolean onGetStartTag( XmlTagData tag )
			{
				// An a href containing "/" contributes every segment but the last, e.g.
				// "text/ch1.xhtml" adds "text". Returning true ends the walk at that first link,
				// so folderPath comes from it alone.
				boolean isContinueParse = false;
				
				if ( tag.name.equals( "a" ) )
				{
					if ( tag.attrs.containsKey( "href" ) )
					{
						String href = tag.attrs.get( "href" );
						if(href.contains("/"))
						{
							String[] temps = href.split("/");
							for (int i = 0; i < temps.length - 1; i++) {
								folderPathList.add(temps[i]);
							}
				
							isContinueParse = true;
						}
					}
				}
									
				
				return isContinueParse;
			}
		} );
		
		if(folderPathList.size() == 0) return false;
		
		// Joins the segments with "/", e.g. ["text"] gives "text/".
		String folderPath = "";
		for (int i = 0; i < folderPathList.size(); i++) {
			folderPath = folderPath + folderPathList.get(i) + "/";
		}

		BufferedReader br = null;
		BufferedWriter bw = null;

		if ( file.exists() )
		{
			try
			{
				br = new BufferedReader( new FileReader( file ) );

				StringBuilder content = new StringBuilder();
				String line;
				
				while ( ( line = br.readLine() ) != null )
				{					
					// folderPath is used as a regular expression, and each match anywhere on the
					// line is removed, not only inside href attributes.
					line = line.replaceAll(	folderPath, "");

					content.append( line );
					content.append( "\n" );					
				}

				bw = new BufferedWriter( new FileWriter( tmpFilePath ) );
				bw.append( content.toString() );
				bw.close();

				br.close();

				// Deleting first frees the target name when it equals the source name.
				file.delete();

				File tmpFile = new File( tmpFilePath );
				if ( tmpFile.exists() )
				{
					tmpFile.renameTo( new File( targetFilePath ) );
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				FileUtil.safeClose( bw );
				FileUtil.safeClose( br );
				bw = null;
				br = null;
			}
		}				
		
		return true;
	}
	
	/**
	 * Moves one content document up to the content folder root and rewrites its links for the new
	 * depth. A "../" right after href=" or src=" is dropped, so "../images/a.jpg" in
	 * "text/ch1.xhtml" becomes "images/a.jpg". Empty self-closing title tags are expanded into an
	 * open and close pair. It returns false when a path leaves the root, the target exists or
	 * writing fails; a missing source returns true, so checkFileStructure still cuts its href.
	 */
	private boolean resetHtmlTagPath( String nowHref )
	{
		final String[] tmp = nowHref.split( "/" );
		final String toFileName = tmp[ tmp.length - 1 ];

		if ( !isInsideRoot( mPath_Root + mPath_Content + nowHref ) || !isInsideRoot( mPath_Root + mPath_Content + toFileName ) )
		{
			return false;
		}

		final String filePath = mPath_Root + mPath_Content + nowHref;
		final String tmpFilePath = mPath_Root + mPath_Content + toFileName + "_tmp";
		final String targetFilePath = mPath_Root + mPath_Content + toFileName;

		File file = new File( filePath );

		BufferedReader br = null;
		BufferedWriter bw = null;

		if ( file.exists() )
		{
			if ( new File( targetFilePath ).exists() )
				return false;
			try
			{
				br = new BufferedReader( new FileReader( file ) );

				StringBuilder content = new StringBuilder();
				String line;

				while ( ( line = br.readLine() ) != null )
				{
					line = line.replaceAll( "href=\"../", "href=\"" );
					line = line.replaceAll( "src=\"../", "src=\"" );
					line = line.replaceAll( "<title/>", "<title></title>" );
					line = line.replaceAll( "<title />", "<title></title>" );
					
					content.append( line );
					content.append( "\n" );
				}

				bw = new BufferedWriter( new FileWriter( tmpFilePath ) );
				bw.append( content.toString() );
				bw.close();

				br.close();

				file.delete();

				File tmpFile = new File( tmpFilePath );
				if ( tmpFile.exists() )
				{
					tmpFile.renameTo( new File( targetFilePath ) );
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				FileUtil.safeClose( bw );
				FileUtil.safeClose( br );
				bw = null;
				br = null;
			}
		}

		return true;
	}

	/**
	 * Keeps only TOC entries whose file can be found. It tries the content folder, then the
	 * nav/NCX folder, then any manifest item whose id or href contains the entry's path; for that
	 * last test, the first existing file wins. Kept entries get ids "1", "2", ... in list order,
	 * replacing NCX ids. E.g. with nav "toc/nav.xhtml", entry "ch1.xhtml" found only as
	 * "<content>/toc/ch1.xhtml" becomes "toc/ch1.xhtml".
	 */
	private void checkChapterFile()
	{
		if ( mChapterList == null || mChapterList.size() == 0 ) return;
		if ( mContentFileList == null || mContentFileList.size() == 0 ) return;

		// Takes the folder of the nav/NCX path, e.g. "toc/nav.xhtml" gives "toc/". A name without
		// "/" is left whole.
		String chapterPath = "";
		if ( mPath_Chapter != null )
		{
			chapterPath = mPath_Chapter;
			if ( chapterPath.endsWith( "/" ) )
			{
				chapterPath = chapterPath.substring( 0, chapterPath.lastIndexOf( "/" ) );
			}

			if ( chapterPath.contains( "/" ) )
			{
				chapterPath = chapterPath.substring( 0, chapterPath.lastIndexOf( "/" ) ) + "/";
			}
		}

		ArrayList< ChapterItem > checked = new ArrayList< ChapterItem >();
		for ( int i = 0; i < mChapterList.size(); i++ )
		{
			ChapterItem item = mChapterList.get( i );

			if ( new File( getContentPath() + item.content_src ).exists() )
			{
				item.id = "" + ( checked.size() + 1 );
				checked.add( item );
			}
			else if ( new File( getContentPath() + chapterPath + item.content_src ).exists() )
			{
				item.id = "" + ( checked.size() + 1 );
				item.content_src = chapterPath + item.content_src;
				checked.add( item );
			}
			else
			{
				for ( int j = 0; j < mContentFileList.size(); j++ )
				{
					XmlTagData content = mContentFileList.get( j );

					if ( !content.attrs.containsKey( "id" ) || !content.attrs.containsKey( "href" ) )
					{
						continue;
					}

					String chapterSrc = item.content_src;

					if ( content.attrs.get( "id" ).contains( chapterSrc ) || content.attrs.get( "href" ).contains( chapterSrc ) )
					{
						if ( new File( getContentPath() + content.attrs.get( "href" ) ).exists() )
						{
							item.id = "" + ( checked.size() + 1 );
							item.content_src = content.attrs.get( "href" );
							checked.add( item );
							break;
						}
					}
				}
			}
		}

		mChapterList = checked;
	}

	/**
	 * For each itemref with an idref, the first manifest item with that id and an href becomes the
	 * next page. Its key is the page count plus one, so "1", "2", ... in spine order, and a
	 * repeated idref gets a second page. With isCreateChapterList, a fresh chapter list is built
	 * from the same items, using the manifest id as both id and label. Returns without change when
	 * either list is empty.
	 */
	private void parseReadList( boolean isCreateChapterList )
	{
		if ( mContentReadList == null || mContentReadList.size() == 0 )
		{
			return;
		}
		if ( mContentFileList == null || mContentFileList.size() == 0 )
		{
			return;
		}

		if ( isCreateChapterList )
		{
			mChapterList = new ArrayList< ChapterItem >();
		}

		for ( int i = 0; i < mContentReadList.size(); i++ )
		{
			XmlTagData tag = mContentReadList.get( i );
			if ( tag.attrs.containsKey( "idref" ) )
			{
				String idref = tag.attrs.get( "idref" );
				for ( int j = 0; j < mContentFileList.size(); j++ )
				{
					XmlTagData file = mContentFileList.get( j );
					if ( file.attrs.containsKey( "id" ) && file.attrs.get( "id" ).equals( idref ) && file.attrs.containsKey( "href" ) )
					{
						if ( isCreateChapterList )
						{
							ChapterItem item = new ChapterItem();
							item.id = file.attrs.get( "id" );
							item.navLabel = file.attrs.get( "id" );
							item.content_src = file.attrs.get( "href" );
							mChapterList.add( item );
						}

						// The sum is taken before the string join, e.g. a map of size 2 gives key
						// "3".
						mPageList.put( mPageList.size() + 1 + "", file.attrs.get( "href" ) );
						break;
					}
				}
			}
		}

	}
	/**
	 * 將每個在 mContentFileList 的檔案與 ChapterItem 配對；
	 * 有 Nav 目錄的保留原 ChapterItem；
	 * 沒有的補一筆 ChapterItem，ID=-1、不顯示在目錄。
	 * 完成後以檔案清單順序重排 mChapterList。
	 */
	private void fillReadList()
	{
		if ( mContentFileList == null || mContentFileList.size() == 0 )
			return;
		if ( mChapterList == null || mChapterList.size() == 0 )
			return;

		ArrayList< ChapterItem > chapterListFollowFile = new ArrayList< ChapterItem >();
		// 建立 content_src -> ChapterItem 對應，供依檔案順序配對；同一檔案的多筆目錄依原順序保留
		Map< String, ArrayList< ChapterItem > > srcToItem = new HashMap< String, ArrayList< ChapterItem > >();
		// An entry without content_src never enters the map, so it is dropped from the rebuilt
		// list.
		for ( ChapterItem item : mChapterList )
		{
			if ( item.content_src != null )
			{
				if ( !srcToItem.containsKey( item.content_src ) )
					srcToItem.put( item.content_src, new ArrayList< ChapterItem >() );
				srcToItem.get( item.content_src ).add( item );
			}
		}

		// A file listed twice gets its entries added twice, and entries matching no file href are
		// dropped. E.g. files [cover.xhtml, ch1.xhtml, ch2.xhtml] with the single chapter
		// ch1.xhtml gives [placeholder cover, ch1 entry, placeholder ch2].
		for ( int i = 0; i < mContentFileList.size(); i++ )
		{
			XmlTagData contentFile = mContentFileList.get( i );
			String href = contentFile.attrs.get( "href" );
			if ( href == null )
				continue;

			ArrayList< ChapterItem > found = srcToItem.get( href );
			if ( found != null )
			{
				// 該檔有 Nav 目錄：保留其全部 ChapterItem
				chapterListFollowFile.addAll( found );
			}
			else
			{
				// 該檔無 Nav 目錄：補一筆 ChapterItem，ID=-1、不顯示在目錄
				ChapterItem item = new ChapterItem();
				item.content_src = href;
				item.filePathTag = null;
				item.id = "-1";
				// Hrefs such as "nav.xhtml" get the "Index" label; every other placeholder gets
				// the body-page label.
				if ( href.startsWith( "nav." ) )
					item.navLabel = "Index";
				else
					item.navLabel = "內文頁";
				item.playOrder = -1;
				item.showInCatalog = false;  // 不顯示在目錄
				chapterListFollowFile.add( item );
			}
		}

		// 以檔案清單順序重排 mChapterList，無目錄的補上且不顯示在目錄
		mChapterList.clear();
		mChapterList.addAll( chapterListFollowFile );
	}

	/**
	 * Appends entries to mChapterList from an EPUB 3 nav, one per a href, or from an EPUB 2 NCX
	 * via navPoint, text and content. The format is chosen by isEpub3, so parseOPF must run first.
	 * Fragments are cut from targets, so "ch1.xhtml#s2" becomes "ch1.xhtml" and several entries
	 * can share one file.
	 */
	private void parseChapterList( final String filePath )
	{
		if ( filePath == null || !new File( filePath ).exists() ) return;

		Map< String, Boolean > checkList = new HashMap< String, Boolean >();
		checkList.put( "a", true );// for epub3
		checkList.put( "navPoint", false );// for epub2
		checkList.put( "text", true );// for epub2
		checkList.put( "content", false );// for epub2
		checkList.put( "nav", false );// for epub3

		XmlParser.parseFile( filePath, checkList, new XmlParser.XmlParserListener()
		{
			@Override
			public boolean onGetStartTag( XmlTagData tag )
			{
				if ( isEpub3() )
				{
					if ( tag.name.equals( "a" ) )
					{
						if ( tag.attrs.containsKey( "href" ) )
						{
							String content_src = tag.attrs.get( "href" );
							if ( content_src.contains( "#" ) )
							{
								content_src = content_src.substring( 0, content_src.indexOf( "#" ) );
							}

							String name = tag.text;
							// An entry whose target is contained in the cover href gets the cover
							// label; the call on cover requires it to be non-null.
							if ( mEPubInfo != null && !mEPubInfo.cover.equals( "" ) && mEPubInfo.cover.contains( content_src ) )
							{
								name = "封面";
							}

							mCurrentParseChapter = new ChapterItem();
							mCurrentParseChapter.navLabel = name;
							mCurrentParseChapter.content_src = content_src;
							mChapterList.add( mCurrentParseChapter );
						}
					}
					else if ( tag.name.equals("nav"))
					{
						// 遇到不是 toc 的 nav 時停止解析
						if ( tag.attrs.containsKey( "epub:type" ) && !tag.attrs.get("epub:type").equals("toc"))
						{
							return true;
						}
					}
				}
				else
				{
					if ( tag.name.equals( "navPoint" ) )
					{
						// A navPoint without an id leaves the current entry null after the
						// previous content tag, so its label and target are ignored.
						if ( tag.attrs.containsKey( "id" ) )
						{
							mCurrentParseChapter = new ChapterItem();
							mCurrentParseChapter.id = tag.attrs.get( "id" );
						}
					}
					else if ( tag.name.equals( "text" ) )
					{
						if ( mCurrentParseChapter != null )
						{
							mCurrentParseChapter.navLabel = tag.text;
						}
					}
					else if ( tag.name.equals( "content" ) )
					{
						if ( tag.attrs.containsKey( "src" ) && mCurrentParseChapter != null )
						{
							String content_src = tag.attrs.get( "src" );
							if ( content_src.contains( "#" ) )
							{
								content_src = content_src.substring( 0, content_src.indexOf( "#" ) );
							}

							mCurrentParseChapter.content_src = content_src;

							mChapterList.add( mCurrentParseChapter );

							// Cleared so later text and content tags cannot alter the added entry
							// before the next navPoint.
							mCurrentParseChapter = null;
						}
					}
				}
				return false;
			}
		} );
	}

	private void parseOPF( final String filePath )
	{
		parseOPF( filePath, false );
	}
	/**
	 * Makes one pass over the OPF that fills mEPubInfo, the direction, the nav/NCX path, the
	 * manifest and spine lists and, in BookLife mode, the JPEG list. mEPubInfo must already exist.
	 * Title keeps the last dc:title, while creator is set only while it is still "".
	 */
	private void parseOPF( final String filePath, boolean isBookLife ) 
	{
		if ( filePath == null || !new File( filePath ).exists() ) return;

		Map< String, Boolean > checkList = new HashMap< String, Boolean >();
		checkList.put( "package", false );
		checkList.put( "item", false );
		checkList.put( "itemref", false );
		checkList.put( "meta", true );
		checkList.put( "dc:title", true );
		checkList.put( "dc:creator", true );
		checkList.put( "spine", false );

		// BookLife defaults to "ltr" before the spine is read; a page-progression-direction
		// attribute still overrides it.
		if(isBookLife)
			mDirection = "ltr";
		XmlParser.parseFile( filePath, checkList, new XmlParser.XmlParserListener()
		{
			@Override
			public boolean onGetStartTag( XmlTagData tag )
			{
				if ( tag.name.equals( "package" ) )
				{
					if ( tag.attrs.containsKey( "version" ) )
					{
						String version = tag.attrs.get("version");
						// Only the exact string "3.0" counts as EPUB 3.
						isEpub3 = version.equals("3.0");
						mEPubInfo.version = version;
					}
				}
				else if ( tag.name.equals( "meta" ) )
				{
					if ( tag.attrs.containsKey( "property" ) )
					{
						if ( tag.attrs.get( "property" ).equals( "rendition:orientation" ) )
							mEPubInfo.orientation = tag.text;
						else if ( tag.attrs.get( "property" ).equals( "rendition:layout" ) )
						{
							// isFX compares the raw text and accepts only "pre-paginated", unlike
							// isReflowable(String), which trims, lowercases and also accepts
							// "fixed".
							mEPubInfo.isFX = "pre-paginated".equals(tag.text);
						}
						else if ( tag.attrs.get("property").equals("myreader:flag"))
						{
							mEPubInfo.isAiPictureBook = "ai_picture_book".equals(tag.text);
						}
					}
				}
				else if ( tag.name.equals( "spine" ) )
				{
					if ( tag.attrs.containsKey( "page-progression-direction" ) )
					{
						mDirection = tag.attrs.get( "page-progression-direction" );
					}
				}
				else if ( tag.name.equals( "dc:title" ) )
				{
					mEPubInfo.title = tag.text;
				}
				else if ( tag.name.equals( "dc:creator" ) )
				{
					if ( mEPubInfo.creator.equals( "" ) )
					{
						mEPubInfo.creator = tag.text;
					}
				}
				else if ( tag.name.equals( "item" ) )
				{
					// A nav item always sets the chapter path, even over an NCX seen earlier. The
					// NCX is used only when no path is set yet and its id is exactly "ncx". Both
					// go into mContentFileList.
					if ( tag.attrs.containsKey( "properties" ) && tag.attrs.get( "properties" ).equals( "nav" ) )
					{
						mPath_Chapter = tag.attrs.containsKey( "href" ) ? tag.attrs.get( "href" ) : null;
						mContentFileList.add( tag );
					}
					else if ( mPath_Chapter == null && tag.attrs.containsKey( "id" ) && tag.attrs.get( "id" ).equals( "ncx" ) )
					{
						mPath_Chapter = tag.attrs.containsKey( "href" ) ? tag.attrs.get( "href" ) : null;
						mContentFileList.add( tag );
					}
					else if ( tag.attrs.containsKey( "media-type" ) && tag.attrs.get( "media-type" ).equals( "application/xhtml+xml" ) )
					{
						mContentFileList.add( tag );
					}
					else if ( isBookLife && tag.attrs.containsKey( "media-type" ) && tag.attrs.get( "media-type" ).equals( "image/jpeg" ) )
					{
						mContentImageList.add( tag.attrs.get( "href" ) );
					}
					// The cover is the first item with properties exactly "cover-image" or id
					// "images/cover" whose file exists under the content folder.
					if ( mEPubInfo.cover.equals( "" ) )
					{
						if ( tag.attrs.containsKey( "properties" ) && tag.attrs.get( "properties" ).equals( "cover-image" ) )
						{
							if ( tag.attrs.containsKey( "href" ) )
							{
								if ( new File( mPath_Root + mPath_Content + tag.attrs.get( "href" ) ).exists() )
								{
									mEPubInfo.cover = tag.attrs.get( "href" );
								}
							}
						}
						else if ( tag.attrs.containsKey( "id" ) && tag.attrs.get( "id" ).equals( "images/cover" ) )
						{
							if ( tag.attrs.containsKey( "href" ) )
							{
								if ( new File( mPath_Root + mPath_Content + tag.attrs.get( "href" ) ).exists() )
								{
									mEPubInfo.cover = tag.attrs.get( "href" );
								}
							}
						}
					}
				}
				else if ( tag.name.equals( "itemref" ) )
				{
					mContentReadList.add( tag );
				}
				return false;
			}
		} );
	}

	/**
	 * Stores the first rootfile full-path and returns true to stop the walk. With no such tag,
	 * mPath_OPF stays null and parse returns false.
	 */
	private void parseContainer( final String filePath )
	{
		if ( filePath == null || !new File( filePath ).exists() ) return;

		Map< String, Boolean > checkList = new HashMap< String, Boolean >();
		checkList.put( "rootfile", false );

		XmlParser.parseFile( filePath, checkList, new XmlParser.XmlParserListener()
		{
			@Override
			public boolean onGetStartTag( XmlTagData tag )
			{
				if ( tag.name.equals( "rootfile" ) )
				{
					if ( tag.attrs.containsKey( "full-path" ) )
					{
						mPath_OPF = tag.attrs.get( "full-path" );
						return true;
					}
				}
				return false;
			}
		} );
	}

	/**
	 * Passes every page file to obfuseFile in HashMap order, not page order. It stops at the first
	 * failure, and files handled before it stay changed. An empty page list gives true.
	 */
	public boolean obfuseAllFile()
	{
		if ( mPageList == null )
		{
			return false;
		}

		for ( Map.Entry< String, String > file : mPageList.entrySet() )
		{
			if ( !obfuseFile( getContentPath() + file.getValue() ) )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * chapterId must be a page key such as "3"; an unknown key returns true without doing
	 * anything.
	 */
	public boolean obfuseChapterFile( String chapterId )
	{
		if ( mPageList == null )
		{
			return false;
		}

		for ( Map.Entry< String, String > file : mPageList.entrySet() )
		{
			if ( !file.getKey().equals( chapterId ) ) continue;

			if ( !obfuseFile( getContentPath() + file.getValue() ) )
			{
				return false;
			}

			break;
		}

		return true;
	}

	private boolean obfuseFile( String filePath )
	{
		if ( !isInsideRoot( filePath ) )
		{
			return false;
		}

		File file = new File( filePath );
		if ( !file.exists() )
		{
			return false;
		}

		if ( file.getName().endsWith( ".xhtml" ) || file.getName().endsWith( ".html" ) )
		{
			if ( mPath_Chapter == null || !mPath_Chapter.contains( file.getName() ) )
			{
				ContentProtecter tool = ContentProtecter.getInstance( filePath, ( int ) file.length() );
				if ( !tool.createDefuscateKeyFile() )
				{
					return false;
				}
				if ( !tool.obfuscate() )
				{
					return false;
				}

			}
		}

		return true;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, against the root plus a
	 * separator. With root "/books/a", both "/books/a/../b/x" and "/books/ab" fail, and an
	 * IOException also gives false.
	 */
	private boolean isInsideRoot( String path )
	{
		try
		{
			String root = new File( mPath_Root ).getCanonicalPath();
			String target = new File( path ).getCanonicalPath();
			String prefix = root.endsWith( File.separator ) ? root : root + File.separator;
			return target.equals( root ) || target.startsWith( prefix );
		}
		catch ( IOException e )
		{
			return false;
		}
	}

	private String getContainerFilePath()
	{
		// mPath_Root already ends in "/", so the result has a doubled slash, which java.io.File
		// collapses.
		return mPath_Root + "/META-INF/container.xml";
	}

	/**
	 * Root plus content folder, e.g. "/data/book/" + "OEBPS/".
	 */
	public String getContentPath()
	{
		return mPath_Root + mPath_Content;
	}

	/**
	 * Content folder relative to the root only.
	 */
	public String getMediaPath()
	{
		return mPath_Content;
	}

	public EPubBaseStructure.EpubInfo getEPubInfo()
	{
		return mEPubInfo;
	}

	/**
	 * Returns the live list, so callers see and can change the parser's own list.
	 */
	public ArrayList< ChapterItem > getChapterItems()
	{
		return mChapterList;
	}

	public Map< String, String > getPageList()
	{
		return mPageList;
	}

	public String getDirection()
	{
		return mDirection;
	}

	public boolean isEpub3()
	{
		return isEpub3;
	}
	
	private boolean isCheckStructure()
	{
		// The marker is a folder named isCheckStructure in the root; exists() also accepts a file
		// of that name.
		return new File(mPath_Root + "isCheckStructure").exists();
	}
	
	private void setIsCheckStructure()
	{	
		// The mkdir result is ignored; if creation fails, the next parse repeats the check.
		new File(mPath_Root + "isCheckStructure/").mkdir();
	}

	public ArrayList<String> getContentImageList()
	{
		return mContentImageList;
	}
}

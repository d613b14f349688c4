/*
 * Page set-up of a reflowable EPUB file (viewer/newepub/NewEPubJSClient builds the page head that
 * calls these). The reader lays the text out in page-wide CSS columns; this script takes the
 * settings, styles the page and reports its width back through window.ePubReader.
 */
var ePub = {
	debug: false, vertical: false, login: false, bookLife: false, aiPictureBookFont: false,
	firstDivClass: '', secondDivClass: '', pageWidth: 0, pageHeight: 0, oriPageWidth: 0, oriPageHeight: 0,
	screenWidth: 0, screenHeight: 0, coverPage: false, contentImage: false, imageLinkMap: false,
	titlePage: false, colophonPage: false, pad: false, rtl: false, fileType: 3, alignOption: 0
};

function jsLog(message) {
	if (ePub.debug) window.ePubReader.jsLog('PageController', String(message));
}

function setIsDeBug(value) { ePub.debug = value; }
function setIsVertical(value) { ePub.vertical = value; }
function setIsLogin(value) { ePub.login = value; }
function setIsBookLife(value) { ePub.bookLife = value; }
function setUseAiPictureBookFont(value) { ePub.aiPictureBookFont = value; }
function setDivClass(first, second) { ePub.firstDivClass = first; ePub.secondDivClass = second; }
function setPageSize(width, height) { ePub.pageWidth = Number(width); ePub.pageHeight = Number(height); }
function setOriPageSize(width, height) { ePub.oriPageWidth = Number(width); ePub.oriPageHeight = Number(height); }
function setScreenSize(width, height) { ePub.screenWidth = Number(width); ePub.screenHeight = Number(height); }
function setIsCoverPage(value) { ePub.coverPage = value; }
function setIsContentImage(value) { ePub.contentImage = value; }
function setIsImageLinkMap(value) { ePub.imageLinkMap = value; }
function setIsTitlePage(value) { ePub.titlePage = value; }
function setIsColophonPage(value) { ePub.colophonPage = value; }
function setIsPad(value) { ePub.pad = value; }

/* rtl: the book runs right to left; fileType: 0 cover, 1 title page, 2 contents, 3 text, 4 front matter, 5 colophon */
function setDirection(rtl, fileType) {
	ePub.rtl = rtl;
	ePub.fileType = fileType;
}

/* 0: as the book sets it, 1: start, 2: justified (the reader's inline style applies them too) */
function setAlignOption(option) {
	ePub.alignOption = option;
	document.body.classList.toggle('epub-align-justify', option == 2);
}

/* All settings are in: the page is marked for the style sheets and the reader measures it. */
function readyFun2(instrumentedToc) {
	document.body.classList.toggle('epub-vertical', ePub.vertical);
	document.body.classList.toggle('epub-ai-picture-book', ePub.aiPictureBookFont);
	window.ePubReader.onInitPageFinished();
}

function initCoverPage() {
	document.body.classList.add('epub-cover');
	var images = document.getElementsByTagName('img');
	for (var i = 0; i < images.length; i++) {
		images[i].classList.add('imgvertical');
	}
}

/* colorMode 0 white, 1 warm, 2 cool, 3 grey, 4 dark (night); spacingLevel 1 to 3 */
function initContentPage(colorMode, spacingLevel) {
	var body = document.body;
	for (var i = 0; i <= 4; i++) body.classList.remove('epub-color-' + i);
	for (var j = 1; j <= 3; j++) body.classList.remove('epub-spacing-' + j);
	body.classList.add('epub-color-' + colorMode);
	body.classList.add('epub-spacing-' + spacingLevel);
}

/* Reports the width of the laid-out content and of one page (CSS pixels). */
function initContentWidth() {
	var width = Math.abs(document.scrollingElement.scrollWidth);
	window.ePubReader.onInitContentWidth(String(width), String(ePub.oriPageWidth), String(ePub.vertical));
}

/* The page (0-based) that an element starts on. */
function pageOfElement(element) {
	var left = element.getBoundingClientRect().left + document.scrollingElement.scrollLeft;
	var width = ePub.oriPageWidth > 0 ? ePub.oriPageWidth : window.innerWidth;
	return Math.max(0, Math.floor(Math.abs(left) / width));
}

function jumpTag(tag) {
	var element = document.getElementById(tag);
	if (element) window.ePubReader.onJumpPageFinished(pageOfElement(element));
}

/*
 * A tap in the middle of the page (view pixels). A stored highlight reports itself, links and
 * images are left to their own handling, and any other tap is a tap on the body.
 */
function onClick(x, y, fromSurface) {
	var ratio = window.devicePixelRatio || 1;
	var element = document.elementFromPoint(x / ratio, y / ratio);
	for (var e = element; e && e !== document.body; e = e.parentElement) {
		if (e.classList && e.classList.contains('epub-highlight')) {
			window.ePubReader.setHightLightContent(serializeHighLight(e.getAttribute('data-id')), 'true');
			return;
		}
		var tag = e.tagName.toLowerCase();
		if (tag === 'a' && e.getAttribute('href')) return;
		if (tag === 'img') {
			window.ePubReader.onClickImg(e.src);
			return;
		}
	}
	window.ePubReader.onClickBody('');
}

/* The text offset of the first word inside the given rectangle (view pixels). */
function getPageStartWord(x1, y1, x2, y2) {
	var ratio = window.devicePixelRatio || 1;
	var range = document.caretRangeFromPoint(x1 / ratio, y1 / ratio);
	var offset = range ? textOffsetOf(range.startContainer, range.startOffset) : 0;
	window.ePubReader.returnPageStartWord(String(offset));
}

/* The offset of a point in the text of the body: the length of all text before it. */
function textOffsetOf(node, offset) {
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var count = 0;
	for (var text = walker.nextNode(); text; text = walker.nextNode()) {
		if (text === node) return count + offset;
		count += text.nodeValue.length;
	}
	if (node.nodeType !== Node.TEXT_NODE && node.childNodes.length > 0) {
		var child = node.childNodes[Math.min(offset, node.childNodes.length - 1)];
		return textOffsetOf(child, 0);
	}
	return count;
}

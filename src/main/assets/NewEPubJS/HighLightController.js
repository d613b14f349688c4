/*
 * Highlights of a reflowable EPUB page (viewer/newepub/NewEPubJSClient). A highlight is given as
 * [start, end, color, id]: offsets in the text of the body, its colour and its database row id.
 * Each is drawn as span.epub-highlight elements carrying data-id.
 */

/* Wraps the text between two body-text offsets in highlight spans. */
function wrapTextRange(start, end, color, id) {
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var nodes = [];
	for (var text = walker.nextNode(); text; text = walker.nextNode()) nodes.push(text);
	var count = 0;
	for (var i = 0; i < nodes.length; i++) {
		var node = nodes[i];
		var length = node.nodeValue.length;
		var from = Math.max(start - count, 0);
		var to = Math.min(end - count, length);
		count += length;
		if (from >= to) continue;
		var part = node;
		if (from > 0) part = part.splitText(from);
		if (to - from < part.nodeValue.length) part.splitText(to - from);
		var span = document.createElement('span');
		span.className = 'epub-highlight';
		span.setAttribute('data-id', String(id));
		span.setAttribute('data-start', String(start));
		span.setAttribute('data-end', String(end));
		span.setAttribute('data-color', color);
		span.style.backgroundColor = color;
		part.parentNode.insertBefore(span, part);
		span.appendChild(part);
	}
}

/* Draws one stored highlight; isSelection and classType are kept for the callers' forms. */
function restoreHighlightNode(highLight, isSelection, classType) {
	if (!highLight || highLight.length < 4) return;
	wrapTextRange(Number(highLight[0]), Number(highLight[1]), highLight[2], highLight[3]);
}

function removeAllHighlight(keepSelection) {
	var spans = document.querySelectorAll('span.epub-highlight');
	for (var i = 0; i < spans.length; i++) {
		var span = spans[i];
		var parent = span.parentNode;
		while (span.firstChild) parent.insertBefore(span.firstChild, span);
		parent.removeChild(span);
		parent.normalize();
	}
	if (!keepSelection) window.getSelection().removeAllRanges();
}

/* The ids of the highlights on the page shown, joined by ";;;". */
function getHighLightTagList() {
	var ids = [];
	var spans = document.querySelectorAll('span.epub-highlight');
	for (var i = 0; i < spans.length; i++) {
		var rect = spans[i].getBoundingClientRect();
		var id = spans[i].getAttribute('data-id');
		if (rect.right > 0 && rect.left < window.innerWidth && ids.indexOf(id) < 0) ids.push(id);
	}
	window.ePubReader.onGetHighLightTagList(ids.join(';;;'));
}

/* "start;;end;;text;;color" of a drawn highlight, as the reader stores it. */
function serializeHighLight(id) {
	var spans = document.querySelectorAll('span.epub-highlight[data-id="' + id + '"]');
	if (spans.length === 0) return '';
	var text = '';
	for (var i = 0; i < spans.length; i++) text += spans[i].textContent;
	var first = spans[0];
	return [first.getAttribute('data-start'), first.getAttribute('data-end'), text, first.getAttribute('data-color')].join(';;');
}

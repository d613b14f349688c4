/*
 * Text selection in a reflowable EPUB page (viewer/newepub/NewEPubJSClient calls
 * android.selection.*). A selection is reported with window.ePubReader.selectionChangedReturn(
 * start, startOffset, end, endOffset, text, anchor): start and end are offsets in the text of the
 * body, startOffset and endOffset offsets in their text nodes, anchor "left,top,right,bottom" of
 * the selection in page (CSS) pixels. An empty text means the selection is gone.
 */
var android = window.android || {};

android.selection = {
	lastX: 0,
	lastY: 0,

	/* view pixels to page pixels */
	toPage: function (x, y) {
		var ratio = window.devicePixelRatio || 1;
		return {x: x / ratio, y: y / ratio};
	},

	rangeAt: function (x, y) {
		var p = android.selection.toPage(x, y);
		return document.caretRangeFromPoint(p.x, p.y);
	},

	report: function () {
		var selection = window.getSelection();
		if (!selection || selection.rangeCount === 0 || selection.isCollapsed) {
			window.ePubReader.selectionChangedReturn('', '', '', '', '', '');
			return;
		}
		var range = selection.getRangeAt(0);
		var start = textOffsetOf(range.startContainer, range.startOffset);
		var end = textOffsetOf(range.endContainer, range.endOffset);
		var rect = range.getBoundingClientRect();
		window.ePubReader.selectionChangedReturn(String(start), String(range.startOffset), String(end),
			String(range.endOffset), selection.toString(), [rect.left, rect.top, rect.right, rect.bottom].join(','));
	},

	select: function (range) {
		var selection = window.getSelection();
		selection.removeAllRanges();
		selection.addRange(range);
		android.selection.report();
	},

	startTouch: function (x, y) {
		android.selection.lastX = x;
		android.selection.lastY = y;
	},

	/* A long press selects the word under the last touch; members only, and not in vertical text. */
	longTouch: function () {
		if (!ePub.login) {
			window.ePubReader.showUnLoginToast();
			return;
		}
		if (ePub.vertical) {
			window.ePubReader.showVerticalNoSupportDrawlineToast();
			return;
		}
		var range = android.selection.rangeAt(android.selection.lastX, android.selection.lastY);
		if (!range) return;
		if (range.expand) range.expand('word');
		android.selection.select(range);
	},

	singleTouch: function () {
		android.selection.clearSelection();
	},

	startMove: function (x, y) {
		android.selection.setStartPos(x, y, false);
	},

	endMove: function (x, y) {
		android.selection.setEndPos(x, y, false);
	},

	setStartPos: function (x, y, fromSurface) {
		var selection = window.getSelection();
		var point = android.selection.rangeAt(x, y);
		if (!point || selection.rangeCount === 0) return;
		var range = selection.getRangeAt(0).cloneRange();
		range.setStart(point.startContainer, point.startOffset);
		android.selection.select(range);
	},

	setEndPos: function (x, y, fromSurface) {
		var selection = window.getSelection();
		var point = android.selection.rangeAt(x, y);
		if (!point || selection.rangeCount === 0) return;
		var range = selection.getRangeAt(0).cloneRange();
		range.setEnd(point.startContainer, point.startOffset);
		android.selection.select(range);
	},

	flipCarets: function () {
		var selection = window.getSelection();
		if (selection.rangeCount === 0) return;
		selection.setBaseAndExtent(selection.focusNode, selection.focusOffset, selection.anchorNode, selection.anchorOffset);
		android.selection.report();
	},

	clearSelection: function () {
		window.getSelection().removeAllRanges();
		android.selection.report();
	}
};

/* The reader hands the press point only on touches; long presses use the last one. */
document.addEventListener('touchstart', function (event) {
	var ratio = window.devicePixelRatio || 1;
	android.selection.startTouch(event.touches[0].clientX * ratio, event.touches[0].clientY * ratio);
}, true);

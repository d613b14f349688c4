/*
 * Taps on a fixed-layout EPUB 3 page (viewer/newepub3/NewEPub3JSClient.sendOnTouchUp, page pixels):
 * a link is followed, a sound or video is played by the reader, any other element is reported to
 * the reader with its attributes.
 */
function mediaSource(element) {
	var source = element.querySelector('source');
	return element.getAttribute('src') || (source ? source.getAttribute('src') : '') || '';
}

function onTouchUp(x, y) {
	var hit = document.elementFromPoint(x, y);
	for (var e = hit; e && e !== document.body; e = e.parentElement) {
		var tag = e.tagName.toLowerCase();
		if (tag === 'a' && e.getAttribute('href')) {
			window.ePubReader.onClickLink(e.getAttribute('href'));
			return;
		}
		if (tag === 'audio') {
			window.ePubReader.playAudio(mediaSource(e), e.textContent || '', !isAudioPlaying, e.id || '');
			return;
		}
		if (tag === 'video') {
			window.ePubReader.playVideo(mediaSource(e), e.textContent || '');
			return;
		}
	}
	if (!hit) return;
	var attrs = {};
	for (var i = 0; i < hit.attributes.length; i++) attrs[hit.attributes[i].name] = hit.attributes[i].value;
	window.ePubReader.elementTouchControl(hit.tagName.toLowerCase(), JSON.stringify(attrs), String(x), String(y), window.name || '');
}

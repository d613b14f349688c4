/*
 * State of a fixed-layout EPUB 3 page (viewer/newepub3/NewEPub3JSClient sets it in the page head).
 */
var isAudioPlaying = false;
var isPad = false;

function setIsPlaying(value) { isAudioPlaying = value; }
function setIsPad(value) { isPad = value; }

function jsLog(message) {
	window.ePubReader.jsLog(String(message));
}

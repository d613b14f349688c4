/*
 * Sound clips in book pages (reflowable and fixed-layout EPUB readers): a tap on an element with
 * data-audio-src (or on an audio element) asks the reader to play it through
 * window.ePubReader.onBLPlayAudio(src); a second tap on the clip playing pauses it
 * (onBLPauseAudio). The reader plays the sound itself.
 */
var playingAudioSrc = '';

function resetAudioImg() {
	var playing = document.querySelectorAll('.audio-playing');
	for (var i = 0; i < playing.length; i++) playing[i].classList.remove('audio-playing');
	playingAudioSrc = '';
}

document.addEventListener('click', function (event) {
	var element = event.target.closest ? event.target.closest('[data-audio-src], audio') : null;
	if (!element) return;
	var source = element.querySelector ? element.querySelector('source') : null;
	var src = element.getAttribute('data-audio-src') || element.getAttribute('src') || (source ? source.getAttribute('src') : '');
	if (!src) return;
	event.preventDefault();
	if (playingAudioSrc === src) {
		resetAudioImg();
		window.ePubReader.onBLPauseAudio();
	} else {
		resetAudioImg();
		playingAudioSrc = src;
		element.classList.add('audio-playing');
		window.ePubReader.onBLPlayAudio(src);
	}
}, true);

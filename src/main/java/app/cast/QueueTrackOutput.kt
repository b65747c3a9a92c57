package app.cast

import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Buffers one sample's bytes at a time and queues each completed sample; only modes 1 and 2 keep
 * data, and mode 2 sets the first QueuedSample flag.
 */
class QueueTrackOutput(
		val mode: Int,
		val queue: LinkedBlockingQueue<QueuedSample>,
	): TrackOutput {
		
		val buffer = ByteArrayOutputStream(65536);
		@Volatile
		var currentFormat: Format? = null;
		@Volatile
		var enabled = true;
		
		override
		fun format(format: Format): Unit {
			this.currentFormat = format;
		}
		
		override
		fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, dataType: Int): Int {
			// At most 32768 bytes are read per call; the returned count tells the caller how much
			// remains to feed.
			val chunk = ByteArray(minOf(length, 32768));
			val read = input.read(chunk, 0, chunk.size);
			
			if(read == -1) {
				if(!allowEndOfInput) {
					throw EOFException();
				}
				
				return -1;
			}
			
			if(read > 0 && this.enabled && (this.mode == 2 || this.mode == 1)) {
				this.buffer.write(chunk, 0, read);
			}
			
			return read;
		}
		
		override
		fun sampleData(data: ParsableByteArray, length: Int, dataType: Int) {
			if(!this.enabled || (this.mode != 2 && this.mode != 1)) {
				data.skipBytes(length);
				return;
			}
			
			val bytes = ByteArray(length);
			data.readBytes(bytes, 0, bytes.size);
			this.buffer.write(bytes, 0, bytes.size);
		}
		
		override
		fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, data: TrackOutput.CryptoData?) {
			if(!this.enabled || (this.mode != 2 && this.mode != 1)) {
				// Bytes are discarded even when disabled, so none carry over into the next sample.
				this.buffer.reset();
				return;
			}
			
			val buffered = this.buffer.toByteArray();
			this.buffer.reset();
			// The last offset bytes belong to the next sample and stay in the buffer.
			val end = buffered.size - minOf(maxOf(offset, 0), buffered.size);
			this.buffer.write(buffered, end, buffered.size - end);
			val sampleData = buffered.copyOfRange(0, end);
			
			if(sampleData.isEmpty()) {
				return;
			}
			
			// A declared size smaller than the buffer trims it, e.g. 1000 buffered and size 800
			// keeps the first 800; a larger size keeps everything.
			val payload = if((offset != 0 || size != sampleData.size) && size <= sampleData.size) {
				sampleData.copyOfRange(0, size);
			} else {
				sampleData;
			};
			
			val response = QueuedSample(this.mode == 2, timeUs, flags, payload);
			// Keep retrying until the sample is queued or the thread is interrupted.
			while(!this.queue.offer(response, 100L, TimeUnit.MILLISECONDS) && !Thread.currentThread().isInterrupted) {
			}
		}
	}

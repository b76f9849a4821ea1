#!/usr/bin/env python3
# Stand-in audio: makes the short silent MP3 files (MPEG-1 Layer III, 44.1 kHz, 32 kbit/s, mono,
# with an ID3v2.3 tag) for the bundled asset and the stand-in server, and the playlist file.
# Run from the project root: python3 stubs/make_audio.py
import os
import struct

FRAME_HEADER = bytes([0xFF, 0xFB, 0x10, 0xC0])  # MPEG-1 Layer III, no CRC, 32 kbit/s, 44.1 kHz, mono
FRAME_SIZE = 144 * 32000 // 44100  # 104 bytes, no padding
FRAME_SECONDS = 1152 / 44100.0


def id3_tag(title, artist, album, year):
    frames = b""
    for frame_id, text in (("TIT2", title), ("TPE1", artist), ("TALB", album), ("TYER", year)):
        data = b"\x00" + text.encode("latin-1")  # encoding 0: ISO-8859-1
        frames += frame_id.encode("ascii") + struct.pack(">I", len(data)) + b"\x00\x00" + data
    size = len(frames)
    syncsafe = bytes([(size >> 21) & 0x7F, (size >> 14) & 0x7F, (size >> 7) & 0x7F, size & 0x7F])
    return b"ID3\x03\x00\x00" + syncsafe + frames


def mp3(seconds, title, artist, album, year):
    # Zeroed side info and main data: each frame decodes to silence.
    frame = FRAME_HEADER + bytes(FRAME_SIZE - len(FRAME_HEADER))
    count = int(round(seconds / FRAME_SECONDS))
    return id3_tag(title, artist, album, year) + frame * count


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    print(path, len(data), "bytes")


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    www = os.path.join(root, "stubs", "www")
    write(os.path.join(root, "src", "main", "assets", "Audio564345", "sample.mp3"),
          mp3(2, "Sample Track", "Sample Artist", "Sample Album", "2019"))
    write(os.path.join(www, "remote.mp3"), mp3(3, "Remote Track", "Remote Artist", "Remote Album", "2020"))
    write(os.path.join(www, "one.mp3"), mp3(1, "Track One", "Playlist Artist", "Playlist Album", "2021"))
    write(os.path.join(www, "two.mp3"), mp3(2, "Track Two", "Playlist Artist", "Playlist Album", "2021"))
    write(os.path.join(www, "playlist.m3u"),
          b"#EXTM3U\nhttp://localhost:8765/one.mp3\nhttp://localhost:8765/two.mp3\n")


if __name__ == "__main__":
    main()

/*
 * The call page that both MessengerCallScreen overloads show in a WebView: HTML with its script,
 * built for one room and one peer. The page takes the microphone (and the camera for video),
 * meets the room's other peers through the database's REST interface under call_signals/<room>
 * (each peer's presence and inbox under peers/<peer>, shared screen frames under frames/<peer>),
 * connects to each of them with WebRTC, shows their video, and reports ready, status and the
 * number of connected peers through AndroidCallBridge. The screen drives it through
 * window.yfhCall.
 */
package com.example.screens

import com.example.models.CallType
import org.json.JSONObject

/**
 * The page for [roomId] as [peerId] named [displayName]. [baseUrl] is the database's address;
 * [startWithVideo] opens the camera at once; [isGroup] only changes the waiting text.
 */
fun buildWebRtcCallHtml(
    baseUrl: String,
    roomId: String,
    peerId: String,
    displayName: String,
    startWithVideo: Boolean,
    isGroup: Boolean
): String {
    val config = JSONObject()
        .put("base", baseUrl.trimEnd('/'))
        .put("room", roomId)
        .put("peer", peerId)
        .put("name", displayName)
        .put("video", startWithVideo)
        .put("group", isGroup)
        .toString()
        .replace("</", "<\\/")
    return CALL_PAGE.replace("__CONFIG__", config)
}

/** The page generator under the name the user-directory MessengerCallScreen calls: the same page. */
object RaketaSiteGenerator {
    fun buildWebRtcCallHtmlForAndroid(
        roomId: String,
        selfUserId: String,
        selfUserName: String,
        isVideoCall: Boolean,
        isOutgoingInitiator: Boolean,
        callType: CallType
    ): String = buildWebRtcCallHtml(
        baseUrl = System.getProperty("app.database.url", "https://app-rtdb.example"),
        roomId = roomId,
        peerId = selfUserId,
        displayName = selfUserName,
        startWithVideo = isVideoCall,
        isGroup = false
    )
}

// The peer with the smaller id sends the offer, so two peers never offer to each other at once.
// Offers and answers carry all their candidates (the page waits up to 2 s for them), and a
// connection not up 15 s after it began is dropped and offered again. A peer counts as present
// while its seenAt, rewritten every 3 s, has changed within 15 s by this page's own clock.
private const val CALL_PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover">
<style>
html, body { margin: 0; height: 100%; background: #05070b; color: #e9ded0; font-family: sans-serif; overflow: hidden; }
#grid { position: absolute; inset: 0; display: grid; gap: 4px; grid-template-columns: repeat(auto-fit, minmax(160px, 1fr)); grid-auto-rows: 1fr; }
.tile { position: relative; background: #0d111a; overflow: hidden; }
.tile video { width: 100%; height: 100%; object-fit: cover; }
.tile span { position: absolute; left: 8px; bottom: 8px; font-size: 13px; background: rgba(0, 0, 0, .5); padding: 2px 8px; border-radius: 10px; }
#share { position: absolute; inset: 0; width: 100%; height: 100%; object-fit: contain; background: #000; display: none; }
#self { position: absolute; right: 12px; top: 96px; width: 96px; height: 128px; object-fit: cover; border-radius: 12px; background: #000; display: none; }
#note { position: absolute; top: 50%; width: 100%; text-align: center; transform: translateY(-50%); opacity: .7; }
</style></head><body>
<div id="grid"></div><img id="share" alt=""><video id="self" autoplay playsinline muted></video><div id="note"></div>
<script>
(function () {
  var cfg = __CONFIG__;
  var root = cfg.base + '/call_signals/' + encodeURIComponent(cfg.room);
  var me = cfg.peer;
  var bridge = window.AndroidCallBridge || null;
  var state = { muted: false, video: !!cfg.video, facing: 'user', sharing: false };
  var mic = null, cam = null, started = false, starting = false, pushing = false;
  var camJob = Promise.resolve();
  var peers = {}, seen = {}, names = {}, frameSeen = {}, ticks = 0, lastCount = -1, lastStatus = '', shownFrame = '';

  function enc(id) { return encodeURIComponent(id); }

  function rest(method, path, body) {
    var init = { method: method, cache: 'no-store' };
    if (body !== undefined) {
      init.body = JSON.stringify(body);
      init.headers = { 'Content-Type': 'application/json' };
    }
    return fetch(root + (path ? '/' + path : '') + '.json', init).then(function (r) {
      if (!r.ok) throw new Error('HTTP ' + r.status);
      return r.json();
    });
  }

  function setStatus(text) {
    if (text === lastStatus) return;
    lastStatus = text;
    if (bridge) bridge.status(text);
  }

  function count() {
    var n = 0, any = false;
    for (var id in peers) { any = true; if (peers[id].pc.connectionState === 'connected') n++; }
    if (n !== lastCount) { lastCount = n; if (bridge) bridge.peerCount(n); }
    setStatus(n > 0 ? 'Connected' : any ? 'Connecting…' : cfg.group ? 'Waiting for participants' : 'Waiting for the other side');
    document.getElementById('note').textContent = n > 0 ? '' : lastStatus;
  }

  function getCamera() {
    return navigator.mediaDevices.getUserMedia({ video: { facingMode: state.facing } })
      .then(function (s) { return s.getVideoTracks()[0]; });
  }

  function showSelf() {
    var v = document.getElementById('self');
    v.srcObject = cam ? new MediaStream([cam]) : null;
    v.style.display = cam ? 'block' : 'none';
    v.style.transform = state.facing === 'user' ? 'scaleX(-1)' : 'none';
  }

  // Brings the camera in line with state.video, one change at a time, and gives every
  // connection the new video track (none while the camera is off).
  function syncCamera() {
    camJob = camJob.then(async function () {
      if (!mic) return;
      if (state.video && !cam) {
        try { cam = await getCamera(); } catch (e) { state.video = false; setStatus('Error: camera unavailable'); }
      } else if (!state.video && cam) {
        cam.stop();
        cam = null;
      }
      for (var id in peers) peers[id].pc.getTransceivers().forEach(function (t) {
        if (t.receiver.track.kind === 'video') t.sender.replaceTrack(cam).catch(function () {});
      });
      showSelf();
    });
    return camJob;
  }

  async function start() {
    if (started || starting) return;
    starting = true;
    setStatus('Connecting…');
    try {
      mic = (await navigator.mediaDevices.getUserMedia({ audio: true })).getAudioTracks()[0];
    } catch (e) {
      starting = false;
      setStatus('Error: microphone unavailable');
      return;
    }
    mic.enabled = !state.muted;
    await syncCamera();
    started = true;
    starting = false;
    tick();
  }

  function tile(id, p) {
    if (!p.tile) {
      p.tile = document.createElement('div');
      p.tile.className = 'tile';
      var video = document.createElement('video');
      video.autoplay = true;
      video.playsInline = true;
      var label = document.createElement('span');
      label.textContent = names[id] || id;
      p.tile.appendChild(video);
      p.tile.appendChild(label);
      document.getElementById('grid').appendChild(p.tile);
    }
    var v = p.tile.querySelector('video');
    if (v.srcObject !== p.stream) v.srcObject = p.stream;
  }

  function connect(id) {
    var pc = new RTCPeerConnection({ iceServers: [] });
    var p = { pc: pc, stream: new MediaStream(), at: Date.now(), tile: null };
    peers[id] = p;
    pc.ontrack = function (e) { p.stream.addTrack(e.track); tile(id, p); };
    pc.onconnectionstatechange = function () {
      if (peers[id] === p && (pc.connectionState === 'failed' || pc.connectionState === 'closed')) drop(id);
      count();
    };
    return p;
  }

  function drop(id) {
    var p = peers[id];
    if (!p) return;
    delete peers[id];
    try { p.pc.close(); } catch (e) {}
    if (p.tile) p.tile.remove();
    count();
  }

  // Puts this device's microphone and camera on the connection's audio and video transceivers.
  function senders(p) {
    return Promise.all(p.pc.getTransceivers().map(function (t) {
      t.direction = 'sendrecv';
      return t.sender.replaceTrack(t.receiver.track.kind === 'audio' ? mic : cam);
    }));
  }

  function gathered(pc) {
    return new Promise(function (done) {
      if (pc.iceGatheringState === 'complete') return done();
      pc.addEventListener('icegatheringstatechange', function () {
        if (pc.iceGatheringState === 'complete') done();
      });
      setTimeout(done, 2000);
    });
  }

  async function send(id, type, pc) {
    await gathered(pc);
    await rest('POST', 'peers/' + enc(id) + '/inbox', { from: me, type: type, sdp: pc.localDescription.sdp });
  }

  async function offer(id) {
    var p = connect(id);
    p.pc.addTransceiver('audio', { direction: 'sendrecv' });
    p.pc.addTransceiver('video', { direction: 'sendrecv' });
    await senders(p);
    await p.pc.setLocalDescription(await p.pc.createOffer());
    await send(id, 'offer', p.pc);
  }

  async function receive(msg) {
    var id = msg && msg.from;
    if (!id || id === me) return;
    if (msg.type === 'offer') {
      drop(id);
      var p = connect(id);
      await p.pc.setRemoteDescription({ type: 'offer', sdp: msg.sdp });
      await senders(p);
      await p.pc.setLocalDescription(await p.pc.createAnswer());
      await send(id, 'answer', p.pc);
    } else if (msg.type === 'answer') {
      var q = peers[id];
      if (q && q.pc.signalingState === 'have-local-offer') await q.pc.setRemoteDescription({ type: 'answer', sdp: msg.sdp });
    }
  }

  // Shows the newest screen frame another peer shares; a frame unchanged for 5 s is taken down.
  function frames(all, now) {
    var img = document.getElementById('share'), shown = '';
    Object.keys(all).forEach(function (id) {
      var f = all[id];
      if (id === me || !f || !f.data) return;
      if (!frameSeen[id] || frameSeen[id].at !== f.at) frameSeen[id] = { at: f.at, local: now };
      if (now - frameSeen[id].local < 5000) shown = f.data;
    });
    if (shown !== shownFrame) {
      shownFrame = shown;
      if (shown) img.src = 'data:image/jpeg;base64,' + shown;
      img.style.display = shown ? 'block' : 'none';
    }
  }

  async function tick() {
    try {
      if (ticks++ % 3 === 0) await rest('PATCH', 'peers/' + enc(me), { name: cfg.name, video: state.video, seenAt: Date.now() });
      var room = (await rest('GET', '')) || {};
      var list = room.peers || {}, now = Date.now();
      var inbox = (list[me] && list[me].inbox) || {};
      var keys = Object.keys(inbox).sort();
      for (var i = 0; i < keys.length; i++) {
        await rest('DELETE', 'peers/' + enc(me) + '/inbox/' + enc(keys[i]));
        try { await receive(inbox[keys[i]]); } catch (e) {}
      }
      Object.keys(list).forEach(function (id) {
        if (id === me) return;
        names[id] = list[id].name || id;
        if (!seen[id] || seen[id].value !== list[id].seenAt) seen[id] = { value: list[id].seenAt, local: now };
      });
      var present = function (id) { return !!list[id] && !!seen[id] && now - seen[id].local < 15000; };
      Object.keys(peers).forEach(function (id) {
        if (!present(id) || (peers[id].pc.connectionState !== 'connected' && now - peers[id].at > 15000)) drop(id);
      });
      var ids = Object.keys(list);
      for (var j = 0; j < ids.length; j++) {
        if (ids[j] !== me && me < ids[j] && present(ids[j]) && !peers[ids[j]]) await offer(ids[j]);
      }
      frames(room.frames || {}, now);
      count();
    } catch (e) {
      setStatus('Reconnecting…');
    }
    setTimeout(tick, 1000);
  }

  window.yfhCall = {
    // Starts the media and the meeting again after a start that failed; otherwise does nothing.
    join: function () { start(); },
    setMuted: function (on) {
      state.muted = !!on;
      if (mic) mic.enabled = !state.muted;
    },
    setVideo: function (on) {
      state.video = !!on;
      syncCamera();
    },
    flipCamera: function () {
      camJob = camJob.then(function () {
        state.facing = state.facing === 'user' ? 'environment' : 'user';
        if (cam) { cam.stop(); cam = null; }
      });
      syncCamera();
    },
    setNativeScreenShare: function (on) {
      state.sharing = !!on;
      if (!state.sharing) rest('DELETE', 'frames/' + enc(me)).catch(function () {});
    },
    pushNativeScreenFrame: function (base64) {
      if (!state.sharing || !started || pushing) return;
      pushing = true;
      rest('PUT', 'frames/' + enc(me), { data: base64, at: Date.now() })
        .catch(function () {})
        .then(function () { pushing = false; });
    }
  };
  // The user-directory MessengerCallScreen calls these names.
  window.setMicMuted = window.yfhCall.setMuted;
  window.setCameraEnabled = window.yfhCall.setVideo;
  window.flipCamera = window.yfhCall.flipCamera;

  if (bridge) bridge.ready();
  start();
})();
</script>
</body></html>
"""

// Stand-in for the meeting server the app talks to: HTTP API under /th/api and Socket.IO signaling
// at /th/socket.io. Accounts, meetings and ICE config come from data.json; all state is in memory.
// Usage: node server.js [port]   (env: PORT, TH_DIAG_LOG, TH_WAIT_MS, TH_TICKET_MS)
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const PORT = Number(process.argv[2] || process.env.PORT || 8080);
const DIAG_LOG = process.env.TH_DIAG_LOG || path.join(os.tmpdir(), 'th-diag.log');
const WAIT_MS = Number(process.env.TH_WAIT_MS || 120000);     // waiting room timeout
const TICKET_MS = Number(process.env.TH_TICKET_MS || 60000);  // an admit ticket is valid this long
const BAR_MS = 10 * 60 * 1000;                                 // a kicked peer may not rejoin for 10 min

const meetings = new Map(data.meetings.map((m) => [m.no, { ...m }]));
const tokens = new Map();   // token -> { account, deviceId, kicked }
const devices = new Map();  // account -> deviceId bound by the last login
const rooms = new Map();    // meeting no -> room
const now = () => new Date().toISOString();
const hex = (n) => crypto.randomBytes(n).toString('hex');

// Same rules as core/ChatPolicy.java.
function mediaType(mime) {
  const m = String(mime || '').toLowerCase();
  if (['image/jpeg', 'image/png', 'image/webp', 'image/gif'].includes(m)) return 'image';
  if (['video/mp4', 'video/webm'].includes(m)) return 'video';
  return '';
}
const maxBytes = (type) => (type === 'image' ? 10 : 50) * 1024 * 1024;

/** The token's session: { user } or { code, error }. */
function auth(token) {
  const t = token && tokens.get(token);
  if (!t) return { code: 'BAD_TOKEN', error: '登录已失效，请重新登录' };
  if (t.kicked) return { code: 'DEVICE_KICKED', error: '账号已在其他设备登录，请重新登录' };
  const user = data.users.find((u) => u.account === t.account);
  return user ? { user } : { code: 'NO_USER', error: '账号不存在' };
}

function meetingJson(m) {
  const room = rooms.get(m.no);
  const live = room && room.peers.size > 0 && m.status !== 'ended';
  return { no: m.no, title: m.title, status: live ? 'live' : m.status, liveCount: room ? room.peers.size : 0,
    startedAt: m.startedAt || null, endedAt: m.endedAt || null, createdAt: m.createdAt || null };
}

// ---------------------------------------------------------------- HTTP

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}
const fail = (res, status, code, error) => send(res, status, { ok: false, code, error });

function readBody(req, limit) {
  return new Promise((resolve, reject) => {
    const chunks = []; let size = 0;
    req.on('data', (c) => { size += c.length; if (size <= limit) chunks.push(c); });
    req.on('end', () => (size > limit ? reject(new Error('TOO_LARGE')) : resolve(Buffer.concat(chunks))));
    req.on('error', reject);
  });
}

/** The room peer behind an upload/download: the socket `owner`, joined, with the same clientId. */
function member(q) {
  const s = io.sockets.sockets.get(q.get('owner') || '');
  const room = s && s.data.room && rooms.get(s.data.room);
  const peer = room && room.peers.get(s.id);
  return peer && peer.clientId && peer.clientId === q.get('clientId') ? room : null;
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const route = req.method + ' ' + (url.pathname.startsWith('/th/api/') ? url.pathname.slice(7) : '');
  const token = (req.headers.authorization || '').replace(/^Bearer /, '');
  if (route === 'POST /login') {
    const b = JSON.parse((await readBody(req, 65536)).toString() || '{}');
    const user = data.users.find((u) => u.account === b.account && u.password === b.password);
    if (!user) return fail(res, 400, 'BAD_LOGIN', '账号或密码错误');
    if (!b.deviceId) return fail(res, 400, 'NO_DEVICE', '缺少设备信息');
    if (devices.get(user.account) !== b.deviceId) {   // a login from another device revokes the older ones
      for (const [tk, t] of tokens) {
        if (t.account !== user.account || t.kicked) continue;
        t.kicked = true;
        for (const s of io.sockets.sockets.values()) if (s.data.token === tk) { s.emit('session:revoked', {}); s.disconnect(true); }
      }
    }
    devices.set(user.account, b.deviceId);
    const tk = hex(24);
    tokens.set(tk, { account: user.account, deviceId: b.deviceId, model: b.model });
    const { password, ...pub } = user;
    return send(res, 200, { ok: true, token: tk, user: pub });
  }
  if (route === 'GET /ice') return send(res, 200, { ok: true, iceServers: data.ice });
  if (route === 'POST /diag') {
    const b = JSON.parse((await readBody(req, 1 << 20)).toString() || '{}');
    fs.appendFileSync(DIAG_LOG, JSON.stringify({ at: now(), kind: b.kind, source: b.source, data: b.data }) + '\n');
    return send(res, 200, { ok: true });
  }
  if (route === 'POST /chat/upload') {
    const room = member(url.searchParams);
    if (!room) return fail(res, 403, 'NOT_MEMBER', '未在会议中，无法上传附件');
    const mime = String(req.headers['content-type'] || '').toLowerCase();
    const type = mediaType(mime);
    if (!type) return fail(res, 400, 'BAD_TYPE', '仅支持 JPG/PNG/WebP/GIF 图片或 MP4/WebM 视频');
    let body;
    try { body = await readBody(req, maxBytes(type)); } catch (e) { return fail(res, 413, 'TOO_LARGE', '附件过大'); }
    if (!body.length) return fail(res, 400, 'EMPTY', '附件为空');
    const att = { id: hex(24), type, mime, size: body.length };
    room.files.set(att.id, { ...att, body });
    return send(res, 200, { ok: true, attachment: att });
  }
  const file = route.match(/^GET \/chat\/file\/([a-f0-9]{48})$/);
  if (file) {
    const room = member(url.searchParams);
    const f = room && room.files.get(file[1]);
    if (!f) return fail(res, 404, 'NO_FILE', '附件不存在或已过期');
    res.writeHead(200, { 'Content-Type': f.mime, 'Content-Length': f.size });
    return res.end(f.body);
  }
  if (route !== 'GET /meetings' && route !== 'POST /meetings/instant') return fail(res, 404, 'NOT_FOUND', '接口不存在');
  const a = auth(token);
  if (!a.user) return fail(res, 401, a.code, a.error);
  if (route === 'POST /meetings/instant') {
    const b = JSON.parse((await readBody(req, 65536)).toString() || '{}');
    let no;
    do no = String(1000000 + crypto.randomInt(9000000)); while (meetings.has(no));
    const m = { no, title: String(b.topic || '').trim() || `${a.user.name}的通话`, owner: a.user.account,
      status: 'waiting', createdAt: now() };
    meetings.set(no, m);
    return send(res, 200, { ok: true, meeting: meetingJson(m) });
  }
  const scope = url.searchParams.get('scope');
  const mine = [...meetings.values()].filter((m) => m.owner === a.user.account);
  const past = (m) => m.status === 'ended' || m.status === 'canceled';
  const list = scope === 'history'
    ? mine.filter(past).sort((x, y) => (y.endedAt || y.createdAt).localeCompare(x.endedAt || x.createdAt))
    : mine.filter((m) => !past(m)).sort((x, y) => y.createdAt.localeCompare(x.createdAt));
  return send(res, 200, { ok: true, list: list.map(meetingJson) });
}

const server = http.createServer((req, res) => {
  handle(req, res).catch(() => fail(res, 400, 'BAD_REQUEST', '请求格式错误'));
});
const io = new Server(server, { path: '/th/socket.io' });

// ---------------------------------------------------------------- Socket.IO

function room(no) {
  if (!rooms.has(no)) {
    rooms.set(no, { no, peers: new Map(), hostId: null, locked: false, password: '', messages: [],
      waiting: new Map(), tickets: new Map(), barred: new Map(), screen: null, files: new Map() });
  }
  return rooms.get(no);
}
const pub = (p) => ({ peerId: p.peerId, name: p.name, role: p.role, audio: p.audio, video: p.video, screen: p.screen });

function sendWaitList(r) {
  const list = [...r.waiting.values()].map((w) => ({ waitId: w.waitId, name: w.name, guest: w.guest, at: w.at }));
  if (r.hostId) io.to(r.hostId).emit('wait:list', { list, count: list.length, locked: r.locked });
}

function setHost(r, peerId) {
  for (const p of r.peers.values()) p.role = p.peerId === peerId ? 'host' : 'member';
  r.hostId = peerId;
  io.to(r.no).emit('host:changed', { hostPeerId: peerId || '' });
  sendWaitList(r);
}

function dropWait(r, waitId) {
  const w = r.waiting.get(waitId);
  if (!w) return null;
  clearTimeout(w.timer);
  r.waiting.delete(waitId);
  const s = io.sockets.sockets.get(w.socketId);
  if (s) s.data.wait = null;
  return w;
}

/** Removes a peer from its room; the host leaving on purpose ends the meeting, a dropped host hands over. */
function leave(socket, reason) {
  const r = socket.data.room && rooms.get(socket.data.room);
  socket.data.room = null;
  if (!r || !r.peers.has(socket.id)) return;
  const peer = r.peers.get(socket.id);
  if (peer.role === 'host' && reason === 'leave') return endMeeting(r, peer.name);
  r.peers.delete(socket.id);
  socket.leave(r.no);
  if (r.screen === socket.id) r.screen = null;
  io.to(r.no).emit('peer:left', { peerId: socket.id, reason });
  if (peer.role === 'host') {
    const next = [...r.peers.values()].sort((x, y) => x.joinedAt - y.joinedAt)[0];
    setHost(r, next ? next.peerId : null);
  }
}

function endMeeting(r, by) {
  const m = meetings.get(r.no);
  m.status = 'ended'; m.endedAt = now();
  io.to(r.no).emit('meeting:ended', { by });
  for (const w of r.waiting.values()) { clearTimeout(w.timer); io.to(w.socketId).emit('wait:result', { ended: true }); }
  for (const id of r.peers.keys()) { const s = io.sockets.sockets.get(id); if (s) { s.leave(r.no); s.data.room = null; } }
  rooms.delete(r.no);   // chat history and attachments go with it
}

io.on('connection', (socket) => {
  socket.data.token = socket.handshake.auth && socket.handshake.auth.token;
  const account = () => auth(socket.data.token).user;   // null for guests
  const here = () => { const r = rooms.get(socket.data.room); return r && r.peers.get(socket.id) ? r : null; };
  const asHost = (ack, fn) => {
    const r = here();
    if (!r || r.hostId !== socket.id) return typeof ack === 'function' && ack({ ok: false, error: '只有主持人可以操作' });
    fn(r);
  };

  socket.on('room:join', (p = {}, ack = () => {}) => {
    const no = String(p.no || '');
    const m = meetings.get(no);
    if (!m) return ack({ ok: false, code: 'NOT_FOUND', error: '会议号不存在' });
    if (m.status === 'ended' || m.status === 'canceled') return ack({ ok: false, code: 'ENDED', error: '会议已结束' });
    const r = room(no);
    const clientId = String(p.clientId || '');
    const bar = r.barred.get(clientId || socket.id);
    if (bar && bar > Date.now()) return ack({ ok: false, code: 'KICKED', error: '你已被移出该会议，10 分钟内无法再次进入' });
    const user = account();
    const owner = !!user && user.account === m.owner;
    const name = String(p.name || (user && user.name) || '访客').slice(0, 32);
    if (r.password && !owner && p.password !== r.password) {
      return ack({ ok: false, code: 'BAD_PASSWORD', error: p.password ? '密码错误，请重新输入' : '该会议需要入会密码' });
    }
    if (r.locked && !owner) {
      const ticket = p.admit && r.tickets.get(p.admit);
      if (p.admit && (!ticket || ticket.until < Date.now() || ticket.clientId !== clientId)) {
        return ack({ ok: false, code: 'WAIT_EXPIRED', error: '等待已失效，请重新申请' });
      }
      if (!p.admit) {
        if (socket.data.wait) dropWait(rooms.get(socket.data.wait.no) || r, socket.data.wait.waitId);
        const waitId = hex(8);
        const timer = setTimeout(() => {
          dropWait(r, waitId); io.to(socket.id).emit('wait:result', { timeout: true }); sendWaitList(r);
        }, WAIT_MS);
        r.waiting.set(waitId, { waitId, socketId: socket.id, clientId, name, guest: !user, at: now(), timer });
        socket.data.wait = { no, waitId };
        sendWaitList(r);
        return ack({ ok: false, code: 'WAITING', error: '会议已锁定，请等待主持人允许', waitId, locked: true });
      }
      r.tickets.delete(p.admit);
    }
    if (socket.data.room) leave(socket, 'rejoin');
    if (user) {   // the same staff account from another client replaces the older socket
      for (const s of io.sockets.sockets.values()) {
        if (s.id === socket.id || s.data.token == null || auth(s.data.token).user?.account !== user.account) continue;
        const other = rooms.get(s.data.room)?.peers.get(s.id);
        if (other && other.clientId !== clientId) { leave(s, 'replaced'); s.emit('session:replaced', {}); s.disconnect(true); }
      }
    }
    const media = p.media || {};
    const peer = { peerId: socket.id, name, clientId, account: user && user.account, role: 'member',
      joinedAt: Date.now(), audio: !!media.audio, video: !!media.video, screen: false };
    const others = [...r.peers.values()].map(pub);
    r.peers.set(socket.id, peer);
    socket.join(no);
    socket.data.room = no;
    m.startedAt = m.startedAt || now();
    socket.to(no).emit('peer:joined', { peer: pub(peer) });
    if (owner && r.hostId !== socket.id) setHost(r, socket.id);
    ack({ ok: true, self: { peerId: socket.id, name, role: peer.role }, meeting: { no, title: m.title, hasPassword: !!r.password },
      peers: others, messages: r.messages, locked: r.locked, hostPeerId: r.hostId || '' });
  });

  socket.on('rtc:signal', (p = {}) => {
    const r = here();
    if (r && r.peers.has(p.to)) io.to(p.to).emit('rtc:signal', { from: socket.id, data: p.data });
  });

  socket.on('media:keyframe', (p = {}) => {
    const r = here();
    if (r && r.peers.has(p.to)) io.to(p.to).emit('media:keyframe', { from: socket.id });
  });

  socket.on('media:state', (p = {}) => {
    const r = here();
    if (!r) return;
    const peer = r.peers.get(socket.id);
    let screen = !!p.screen;
    if (screen && r.locked && r.hostId !== socket.id) { socket.emit('screen:denied', {}); screen = false; }
    else if (screen && r.screen && r.screen !== socket.id) { socket.emit('screen:busy', { peerId: r.screen }); screen = false; }
    if (screen) r.screen = socket.id; else if (r.screen === socket.id) r.screen = null;
    Object.assign(peer, { audio: !!p.audio, video: !!p.video, screen });
    socket.to(r.no).emit('peer:media', { peerId: socket.id, audio: peer.audio, video: peer.video, screen });
  });

  socket.on('chat:send', (p = {}, ack = () => {}) => {
    const r = here();
    if (!r) return ack({ ok: false, error: '尚未进入会议' });
    const peer = r.peers.get(socket.id);
    const msg = { id: hex(12), peerId: socket.id, name: peer.name, createdAt: now() };
    if (p.attachmentId) {
      const f = r.files.get(String(p.attachmentId));
      if (!f) return ack({ ok: false, error: '附件不存在或已过期' });
      Object.assign(msg, { type: f.type, content: '', attachment: { id: f.id, type: f.type, mime: f.mime, size: f.size } });
    } else {
      const text = String(p.content || '').trim();
      if (!text || text.length > 500) return ack({ ok: false, error: '消息需为 1-500 个字符' });
      Object.assign(msg, { type: 'text', content: text });
    }
    r.messages.push(msg);
    if (r.messages.length > 200) r.messages.shift();
    io.to(r.no).emit('chat:new', msg);
    ack({ ok: true, message: msg });
  });

  socket.on('host:lock', (p = {}, ack = () => {}) => asHost(ack, (r) => {
    r.locked = !!p.locked;
    io.to(r.no).emit('room:locked', { locked: r.locked });
    if (!r.locked) {
      for (const w of [...r.waiting.values()]) { dropWait(r, w.waitId); io.to(w.socketId).emit('wait:result', { ok: true, unlocked: true }); }
    } else if (r.screen && r.screen !== r.hostId) {
      io.to(r.screen).emit('screen:denied', {}); r.screen = null;
    }
    sendWaitList(r);
    ack({ ok: true, locked: r.locked });
  }));

  socket.on('host:password', (p = {}, ack = () => {}) => asHost(ack, (r) => {
    const pw = String(p.password || '');
    if (pw && (pw.length < 4 || pw.length > 12)) return ack({ ok: false, error: '会议密码需为 4-12 位' });
    r.password = pw;
    io.to(r.no).emit('room:security', { hasPassword: !!pw });
    ack({ ok: true, hasPassword: !!pw });
  }));

  socket.on('host:admit', (p = {}, ack = () => {}) => asHost(ack, (r) => {
    const w = dropWait(r, String(p.waitId || ''));
    if (!w) return ack({ ok: false, error: '该申请已失效' });
    if (p.allow) {
      r.tickets.set(w.waitId, { clientId: w.clientId, until: Date.now() + TICKET_MS });
      io.to(w.socketId).emit('wait:result', { ok: true, waitId: w.waitId });
    } else io.to(w.socketId).emit('wait:result', { denied: true });
    sendWaitList(r);
    ack({ ok: true });
  }));

  socket.on('wait:cancel', () => {
    const w = socket.data.wait;
    const r = w && rooms.get(w.no);
    if (r && dropWait(r, w.waitId)) sendWaitList(r);
  });

  socket.on('host:kick', (p = {}) => asHost(null, (r) => {
    const target = r.peers.get(p.peerId);
    const s = io.sockets.sockets.get(p.peerId);
    if (!target || !s || p.peerId === socket.id) return;
    r.barred.set(target.clientId || target.peerId, Date.now() + BAR_MS);
    s.emit('host:kick', {});
    leave(s, 'kicked');
  }));

  socket.on('room:leave', () => leave(socket, 'leave'));

  socket.on('disconnect', () => {
    const w = socket.data.wait;
    const r = w && rooms.get(w.no);
    if (r && dropWait(r, w.waitId)) sendWaitList(r);
    leave(socket, 'disconnect');
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`stub server on http://127.0.0.1:${server.address().port}/th`));

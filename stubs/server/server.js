// Stand-in for the radio API server that can't be had: a small HTTPS + socket.io server for local
// tests. Every answer is computed from the JSON files in the data folder (STUB_DATA_DIR, default
// stubs/data) and from the state this process keeps in memory (users, likes, subscriptions, mail).
// Run: node server.js            (listens on 127.0.0.1:443, cert/key from STUB_RUN_DIR)
//      node server.js --hosts    (prints a JDK hosts file for every host name the data uses)
'use strict';
const fs = require('fs'), path = require('path'), https = require('https'), crypto = require('crypto'), zlib = require('zlib');

const DATA = path.resolve(process.env.STUB_DATA_DIR || path.join(__dirname, '..', 'data'));
const RUN = path.resolve(process.env.STUB_RUN_DIR || path.join(__dirname, '..', '.run'));
const TZ = 'Europe/Budapest', RATE = 8000, PAGE = 10;
const readJson = f => JSON.parse(fs.readFileSync(path.join(DATA, f), 'utf8'));

if (process.argv.includes('--hosts')) { // every https host named anywhere in the data
  const hosts = new Set(['localhost']);
  const walk = d => fs.readdirSync(d, { withFileTypes: true }).forEach(e => {
    const p = path.join(d, e.name);
    if (e.isDirectory()) walk(p);
    else if (e.name.endsWith('.json')) for (const m of fs.readFileSync(p, 'utf8').matchAll(/https?:\/\/([a-zA-Z0-9.-]+)/g)) hosts.add(m[1].toLowerCase());
  });
  walk(DATA);
  process.stdout.write([...hosts].map(h => `127.0.0.1 ${h}\n`).join(''));
  process.exit(0);
}

// ---- data ----
const config = readJson('config.json');
const dictionary = readJson('dictionary.json').dictionary;
const EPOCH = Math.floor(Date.parse(config.songEpoch) / 1000);
const countries = config.countries.map(c => {
  const stations = readJson(`stations/${c.locale}.json`).stations;
  for (const st of stations) st.cycle = st.playlist.reduce((a, e) => a + e.duration, 0);
  return { ...c, host: new URL(c.url).hostname, stations };
});
const allStations = countries.flatMap(c => c.stations);
const episodes = new Map(allStations.flatMap(st => (st.episodes || []).map(e => [String(e.a_id), e])));

// ---- small helpers ----
const hash = (alg, s) => crypto.createHash(alg).update(s, 'utf8').digest('hex');
const fmt = new Intl.DateTimeFormat('en-GB', { timeZone: TZ, year: 'numeric', month: '2-digit', day: '2-digit', hour: '2-digit', minute: '2-digit', second: '2-digit', hourCycle: 'h23' });
const parts = ms => Object.fromEntries(fmt.formatToParts(ms).map(p => [p.type, p.value]));
const ymd = (ms, sep = '-') => { const p = parts(ms); return [p.year, p.month, p.day].join(sep); };
const hm = ms => { const p = parts(ms); return `${p.hour}:${p.minute}`; };
const ymdhms = ms => { const p = parts(ms); return `${p.year}-${p.month}-${p.day} ${p.hour}:${p.minute}:${p.second}`; };
const tzOffset = ms => { const p = parts(ms); return Date.UTC(+p.year, p.month - 1, +p.day, +p.hour, +p.minute, +p.second) - Math.floor(ms / 1000) * 1000; };
const dayStartMs = (y, m, d) => { const g = Date.UTC(y, m - 1, d); return g - tzOffset(g - tzOffset(g)); }; // local midnight in TZ
const parseDate = s => { const m = /^(\d{4})[-/](\d{2})[-/](\d{2})$/.exec(s || ''); return m && [+m[1], +m[2], +m[3]]; };
const nowSec = () => Math.floor(Date.now() / 1000);
const validDates = sep => [ymd(Date.now(), sep), ymd(Date.now() - 86400000, sep)]; // today and yesterday in TZ

class Fail { constructor(code, body = { status: 0 }) { this.code = code; this.body = body; } }
const fail = (code, body) => { throw new Fail(code, body); };
const checkAppAuth = h => validDates('_').some(d => hash('sha512', '*' + d + 'APP_AUTH_SALT') === h) || fail(403);
const checkSecKey = f => validDates('-').some(d => hash('md5', 'sec-key:' + d) === f['sec-key']) || fail(403);

// ---- songs: each station loops through its playlist from config.songEpoch ----
function songAt(st, t) {
  const k = Math.floor((t - EPOCH) / st.cycle);
  let start = EPOCH + k * st.cycle;
  for (const e of st.playlist) { if (t < start + e.duration) return { e, start, end: start + e.duration }; start += e.duration; }
}
const songJson = (st, s) => ({ rs_id: `${st.radio.rid}-${s.start}`, time: hm(s.start * 1000), rs_artist: s.e.artist, rs_track: s.e.track, itunes_pic: s.e.pic });
function songsOfDay(st, [y, m, d]) { // newest first, from local midnight up to now
  const from = dayStartMs(y, m, d) / 1000, to = Math.min(nowSec() + 1, dayStartMs(y, m, d + 1) / 1000), out = [];
  for (let s = to > from ? songAt(st, to - 1) : null; s && s.start >= from; s = songAt(st, s.start - 1)) out.push(songJson(st, s));
  return out;
}
function songsAround(st, rsId, n = 5) { // n before and n after the given song (not past now), newest first
  const m = /^(.+)-(\d+)$/.exec(rsId || '');
  if (!m || m[1] !== st.radio.rid) return [];
  const mid = songAt(st, +m[2]), out = [];
  let s = mid;
  for (let i = 0; i < n; i++) { s = songAt(st, s.end); if (s.start > nowSec()) break; out.unshift(songJson(st, s)); }
  out.push(songJson(st, mid));
  s = mid;
  for (let i = 0; i < n; i++) { s = songAt(st, s.start - 1); out.push(songJson(st, s)); }
  return out;
}
function songByRsId(rsId) { // "<rid>-<start>" → { st, s } when it names the start of a song
  const m = /^(.+)-(\d+)$/.exec(rsId || '');
  const st = m && allStations.find(x => x.radio.rid === m[1]);
  const s = st && songAt(st, +m[2]);
  return s && s.start === +m[2] ? { st, s } : null;
}

// ---- state ----
const users = new Map(), usersById = new Map(); // email → user, u_id → user
let nextUid = 1001, nextLikeId = 1;
const notif = new Map(); // host → Map(pid → {archive, radio, schedule, strmerr})
const mails = [];
const TYPES = ['archive', 'radio', 'schedule', 'strmerr'];

const userJson = u => ({ user: { u_id: String(u.id), u_email: u.email, u_last_login: u.lastLogin, u_first_name: u.first, u_last_name: u.last, fav: u.fav, settings: u.settings } });
const jsonOr = (s, dflt) => { try { return JSON.parse(s); } catch (e) { return dflt; } };
function infoFields(f) { // info[x] form fields → { x: value }, JSON fields parsed
  const o = {};
  for (const [k, v] of Object.entries(f)) { const m = /^info\[(.+)\]$/.exec(k); if (m) o[m[1]] = ['subcription', 'fav'].includes(m[1]) ? jsonOr(v, v) : v; }
  return o;
}
function login(u) {
  u.lastLogin = ymdhms(Date.now());
  u.tokens.add(hash('sha512', 'TOKEN_SALT' + u.email + '-' + u.lastLogin));
}
function currentUser(ctx) { // cookie mor-token = sha512hex + "a" + u_id + "c" + md5hex
  const tok = /(?:^|;\s*)mor-token=([^;]*)/.exec(ctx.req.headers.cookie || '');
  const m = tok && /^([0-9a-f]{128})a(\d+)c([0-9a-f]{32})$/.exec(tok[1].trim());
  const u = m && usersById.get(m[2]);
  return u && u.tokens.has(m[1]) ? u : fail(401);
}
function subs(host, pid, create = true) {
  if (!notif.has(host)) notif.set(host, new Map());
  const h = notif.get(host);
  if (!h.has(pid) && create) h.set(pid, { archive: [], radio: [], schedule: [], strmerr: [] });
  return h.get(pid) || { archive: [], radio: [], schedule: [], strmerr: [] };
}

// ---- generated media ----
const freqOf = seed => 220 + (parseInt(hash('md5', String(seed)).slice(0, 4), 16) % 24) * 20; // 220..680 Hz
function wavHeader(dataBytes) { // null = unknown length (endless stream)
  const h = Buffer.alloc(44);
  h.write('RIFF', 0); h.writeUInt32LE(dataBytes == null ? 0xFFFFFFFF : 36 + dataBytes, 4); h.write('WAVEfmt ', 8);
  h.writeUInt32LE(16, 16); h.writeUInt16LE(1, 20); h.writeUInt16LE(1, 22); h.writeUInt32LE(RATE, 24);
  h.writeUInt32LE(RATE * 2, 28); h.writeUInt16LE(2, 32); h.writeUInt16LE(16, 34);
  h.write('data', 36); h.writeUInt32LE(dataBytes == null ? 0xFFFFFFFF : dataBytes, 40);
  return h;
}
function tone(samples, freq, state) { // quiet sine, phase kept in state across chunks
  const b = Buffer.alloc(samples * 2);
  for (let i = 0; i < samples; i++) { state.phase += 2 * Math.PI * freq / RATE; b.writeInt16LE(Math.round(Math.sin(state.phase) * 3000), i * 2); }
  state.phase %= 2 * Math.PI;
  return b;
}
function png(seed) { // 16x16 one-colour PNG, colour from the path
  const rgb = crypto.createHash('md5').update(seed).digest().subarray(0, 3);
  const row = Buffer.concat([Buffer.from([0]), ...Array(16).fill(rgb)]);
  const chunk = (t, d) => { const b = Buffer.alloc(12 + d.length); b.writeUInt32BE(d.length, 0); b.write(t, 4); d.copy(b, 8); b.writeUInt32BE(zlib.crc32(b.subarray(4, 8 + d.length)), 8 + d.length); return b; };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(16, 0); ihdr.writeUInt32BE(16, 4); ihdr[8] = 8; ihdr[9] = 2;
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(16).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// ---- request context ----
const countryOf = host => countries.find(c => c.host === String(host || '').split(':')[0].toLowerCase());
const country = ctx => countryOf(ctx.req.headers.host) || fail(404);
function station(ctx, key, val) { // the host's country first, then any country
  const c = countryOf(ctx.req.headers.host), match = st => String(st.radio[key]) === String(val);
  return (c && c.stations.find(match)) || allStations.find(match) || fail(404, []);
}
const AUTH = '/app-auth/[^/]+/([0-9a-f]+)';

const routes = [
  ['POST', new RegExp(`^/radio-api/get-radios-v2${AUTH}$`), (ctx, m, f) => {
    checkAppAuth(m[1]); checkSecKey(f);
    return { radios: country(ctx).stations.map(st => st.radio), notipopups: config.popups, appconfig: { countries: config.countries } };
  }],
  ['POST', new RegExp(`^/radio-api/get-dictionary${AUTH}$`), (ctx, m, f) => { checkAppAuth(m[1]); checkSecKey(f); return { dictionary }; }],
  ['GET', /^\/get-song\/([^/]+)(?:\/([^/]+))?$/, (ctx, m) => songsOfDay(station(ctx, 'r_urlname', m[1]), parseDate(ymd(Date.now())))],
  ['POST', /^\/get-song(?:\/([^/]+)(?:\/([^/]+))?)?$/, (ctx, m, f) => {
    const st = m[1] ? station(ctx, 'r_urlname', m[1]) : station(ctx, 'rid', f.rid);
    if (f.rs_id) return songsAround(st, f.rs_id);
    const d = parseDate(f.date || ymd(Date.now()));
    return d ? songsOfDay(st, d) : fail(400, []);
  }],
  ['GET', /^\/get-radio-list-songs$/, ctx => Object.fromEntries(country(ctx).stations.map(st => {
    const s = songJson(st, songAt(st, nowSec()));
    return [st.radio.rid, { rs_artist: s.rs_artist, rs_track: s.rs_track, time: s.time }];
  }))],
  ['POST', /^\/radio-api\/my-shazam$/, (ctx, m, f) => {
    checkSecKey(f);
    const st = allStations.find(x => x.radio.rid === f.rid);
    if (!st) return { status: 0 };
    const s = songJson(st, songAt(st, nowSec()));
    return { status: 1, data: { rs_artist: s.rs_artist, rs_track: s.rs_track, itunes_pic: s.itunes_pic } };
  }],
  ['POST', /^\/radio-api\/get-podcasts$/, (ctx, m, f) => {
    checkSecKey(f);
    let list = (station(ctx, 'rid', f.rid).episodes || []).slice()
      .sort((a, b) => b.a_date.localeCompare(a.a_date) || String(b.a_id).localeCompare(String(a.a_id), 'en', { numeric: true }));
    if (f.date) { const d = parseDate(f.date); list = list.filter(e => d && e.a_date === d.map(x => String(x).padStart(2, '0')).join('-')); }
    if (f.to) { const i = list.findIndex(e => String(e.a_id) === f.to); list = i < 0 ? [] : list.slice(i + 1); }
    return list.slice(0, PAGE).map(e => ({ a_id: String(e.a_id), a_title: e.a_title, a_source_url: e.a_source_url, a_date: e.a_date }));
  }],
  ['POST', /^\/get-radio-program-guide$/, (ctx, m, f) => {
    const st = station(ctx, 'rid', f.rid), d = parseDate(f.date) || fail(400, []);
    const g = st.guide || {};
    return g[new Date(Date.UTC(d[0], d[1] - 1, d[2])).getUTCDay()] || g.default || [];
  }],
  ['GET', /^\/get-webcam\/([^/]+)$/, (ctx, m) => { const w = (allStations.find(x => x.radio.r_urlname === m[1]) || {}).webcam; return w ? { url: w.url, title: w.title } : {}; }],
  ['POST', /^\/radio-api\/my-lyrics$/, (ctx, m, f) => {
    checkSecKey(f);
    const found = songByRsId(f.rsid);
    return found && found.s.e.lyrics ? { status: 1, lyrics: found.s.e.lyrics } : { status: 0 };
  }],
  ['POST', /^\/radio-api\/send-email$/, (ctx, m, f) => {
    checkSecKey(f);
    const mail = { at: ymdhms(Date.now()), subject: f.subject, ver: f.ver, isDebug: f.isDebug, msg: f.msg };
    mails.push(mail);
    const text = `--- mail ${mail.at} subject=${mail.subject} ver=${mail.ver} isDebug=${mail.isDebug}\n${mail.msg}\n`;
    fs.appendFileSync(path.join(RUN, 'mail.log'), text);
    process.stdout.write(text);
    return { status: 1 };
  }],
  ['POST', /^\/user\/method\/auth$/, (ctx, m, f) => {
    const info = infoFields(f);
    if (!info.email) fail(400);
    let u = users.get(info.email);
    if (!u) {
      u = { id: nextUid++, email: info.email, first: info.first_name || '', last: info.last_name || '', fav: [], settings: {}, tokens: new Set(), likes: [], votes: {} };
      users.set(u.email, u); usersById.set(String(u.id), u);
      if (Array.isArray(info.fav)) u.fav = info.fav;
      for (const k of ['provider', 'source', 'uuid', 'subcription', 'fav-on', 'order', 'squality-on']) if (k in info) u.settings[k] = info[k];
    }
    login(u);
    return userJson(u);
  }],
  ['POST', /^\/user\/method\/(sync-app|sync-app-extra)$/, (ctx, m, f) => {
    const u = currentUser(ctx), info = infoFields(f);
    for (const k of ['uuid', 'subcription', 'source', 'extList', 'rid']) if (k in info) u.settings[k] = info[k];
    return userJson(u);
  }],
  ['POST', /^\/user\/method\/save-settings$/, (ctx, m, f, all) => {
    const u = currentUser(ctx), got = {};
    for (const [k, v] of all) { // fav[0]=a&fav[1]=b → fav: [a, b]; fav= → fav: []
      const a = /^([^[]+)\[(\d*)\]$/.exec(k);
      if (a) (got[a[1]] = Array.isArray(got[a[1]]) ? got[a[1]] : [])[a[2] === '' ? got[a[1]].length : +a[2]] = v;
      else got[k] = k === 'fav' && v === '' ? [] : v;
    }
    for (const [k, v] of Object.entries(got)) { if (k === 'fav') u.fav = Array.isArray(v) ? v : [v]; else u.settings[k] = v; }
    return { status: 1 };
  }],
  ['POST', /^\/love-hate\/vote$/, (ctx, m, f) => {
    checkSecKey(f);
    const u = currentUser(ctx), name = f.name || '', i = name.indexOf(' - ');
    const artist = i < 0 ? name : name.slice(0, i), track = i < 0 ? '' : name.slice(i + 3);
    const same = l => l.rid === f.rid && l.locale === f.rsv_locale && l.artist === artist && l.track === track;
    u.votes[`${f.rsv_locale}|${f.rid}|${name}`] = f.vote;
    u.likes = u.likes.filter(l => !same(l));
    if (f.vote === '1') u.likes.push({ id: String(nextLikeId++), rid: f.rid, locale: f.rsv_locale, artist, track, at: Date.now() });
    return { status: 1 };
  }],
  ['POST', /^\/user\/playlist$/, (ctx, m, f) => {
    const u = currentUser(ctx);
    if (f.method === 'rmsong') {
      const n = u.likes.length;
      u.likes = u.likes.filter(l => l.id !== f.id);
      return u.likes.length < n ? { status: 1 } : fail(404);
    }
    const list = u.likes.filter(l => (!f.rid || l.rid === f.rid) && (!f.locale || l.locale === f.locale) && (!f.date || ymd(l.at, '/') === f.date)).reverse();
    const pages = Math.max(1, Math.ceil(list.length / PAGE)), page = Math.max(1, parseInt(f.actPage, 10) || 1);
    const songs = list.slice((page - 1) * PAGE, page * PAGE).map(l => ({ rs_id: l.id, rid: l.rid, locale: l.locale, rs_artist: l.artist, rs_track: l.track, time: ymdhms(l.at).slice(0, 16) }));
    return { page, pages, songs };
  }],
  ['POST', /^\/notification\/(set|del|renew|check)$/, (ctx, m, f) => {
    const host = country(ctx).host;
    if (!f.pid) fail(400);
    if (m[1] === 'check') return subs(host, f.pid, false);
    if (m[1] === 'renew') { // the old token's lists move to the new token, on every country host
      for (const h of countries.map(c => c.host)) {
        if (!f.pid_old || !notif.has(h) || !notif.get(h).has(f.pid_old)) continue;
        const from = notif.get(h).get(f.pid_old), to = subs(h, f.pid);
        for (const t of TYPES) for (const e of from[t]) if (!to[t].some(x => JSON.stringify(x) === JSON.stringify(e))) to[t].push(e);
        notif.get(h).delete(f.pid_old);
      }
      return subs(host, f.pid, false);
    }
    if (!TYPES.includes(f.type) || !f.id) fail(400);
    const lists = subs(host, f.pid), e = f.type === 'schedule' ? { id: f.id, name: f.name || '', time: f.time || '' } : { id: f.id };
    const key = JSON.stringify(e);
    lists[f.type] = lists[f.type].filter(x => JSON.stringify(x) !== key);
    if (m[1] === 'set') lists[f.type].push(e);
    return lists;
  }],
];

// ---- media routes (raw responses) ----
function liveStream(req, res, rid, rsuId) {
  const st = allStations.find(x => x.radio.rid === rid);
  if (!st || !st.radio.servers.some(s => String(s.rsu_id) === rsuId)) { res.writeHead(404); return res.end(); }
  res.writeHead(200, { 'Content-Type': 'audio/wav', 'Cache-Control': 'no-cache' });
  if (req.method === 'HEAD') return res.end();
  res.write(wavHeader(null));
  const state = { phase: 0 };
  let open = true;
  const pump = () => { // as fast as the client reads: the player's own buffer limit holds it back
    while (open && !res.writableNeedDrain) res.write(tone(RATE / 10, freqOf(songAt(st, nowSec()).start + rid), state));
  };
  res.on('drain', pump);
  res.on('close', () => { open = false; });
  pump();
}
const podcastCache = new Map();
function podcastFile(req, res, aId) {
  const ep = episodes.get(aId);
  if (!ep) { res.writeHead(404); return res.end(); }
  if (!podcastCache.has(aId)) podcastCache.set(aId, Buffer.concat([wavHeader(ep.seconds * RATE * 2), tone(ep.seconds * RATE, freqOf(aId), { phase: 0 })]));
  const buf = podcastCache.get(aId), total = buf.length, head = { 'Content-Type': 'audio/wav', 'Accept-Ranges': 'bytes' };
  const m = req.headers.range && /^bytes=(\d*)-(\d*)$/.exec(req.headers.range.trim());
  let a = 0, b = total - 1, code = 200;
  if (m && (m[1] || m[2])) {
    if (m[1] === '') a = Math.max(0, total - +m[2]); else { a = +m[1]; if (m[2] !== '') b = Math.min(+m[2], total - 1); }
    if (a > b || a >= total) { res.writeHead(416, { ...head, 'Content-Range': `bytes */${total}` }); return res.end(); }
    code = 206; head['Content-Range'] = `bytes ${a}-${b}/${total}`;
  }
  res.writeHead(code, { ...head, 'Content-Length': b - a + 1 });
  res.end(req.method === 'HEAD' ? undefined : buf.subarray(a, b + 1));
}

// ---- server ----
async function handle(req, res) {
  const url = new URL(req.url, 'https://' + (req.headers.host || 'stations.example'));
  const p = url.pathname;
  console.log(new Date().toISOString(), req.method, req.headers.host, p);
  let m;
  if (['GET', 'HEAD'].includes(req.method)) {
    if ((m = /^\/live\/([^/]+)\/([^/]+)\.wav$/.exec(p))) return liveStream(req, res, decodeURIComponent(m[1]), decodeURIComponent(m[2]));
    if ((m = /^\/podcast\/([^/]+)\.wav$/.exec(p))) return podcastFile(req, res, decodeURIComponent(m[1]));
    if (/^\/img\/.+\.png$/.test(p)) { res.writeHead(200, { 'Content-Type': 'image/png' }); return res.end(png(p)); }
  }
  let body = '';
  for await (const chunk of req) body += chunk;
  const all = [...new URLSearchParams(body)], f = Object.fromEntries(all);
  let code = 200, out;
  try {
    const r = routes.find(([meth, re]) => meth === req.method && re.test(p));
    out = r ? r[2]({ req, res }, r[1].exec(p), f, all) : fail(404);
  } catch (e) {
    if (!(e instanceof Fail)) { console.error(e); e = new Fail(500); }
    code = e.code; out = e.body;
  }
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(out));
}

const server = https.createServer({ key: fs.readFileSync(path.join(RUN, 'key.pem')), cert: fs.readFileSync(path.join(RUN, 'cert.pem')) }, handle);

// socket.io metadata channel: connect to a country url with query rid=<rid>&hash=<rsu_hash or "">;
// the server emits "song" (a SongDetails object) at once and again whenever that station's song changes.
const { Server } = require('socket.io');
new Server(server, { allowEIO3: true }).on('connection', sock => {
  const { rid, hash: h } = sock.handshake.query;
  const c = countryOf(sock.handshake.headers.host);
  const st = (c && c.stations.find(x => x.radio.rid === rid)) || allStations.find(x => x.radio.rid === rid);
  console.log(new Date().toISOString(), 'socket', sock.handshake.headers.host, `rid=${rid} hash=${h}`, st ? 'ok' : 'unknown');
  if (!st) return sock.disconnect(true);
  let timer;
  const send = () => {
    const s = songAt(st, nowSec());
    sock.emit('song', songJson(st, s));
    timer = setTimeout(send, Math.max(100, s.end * 1000 - Date.now() + 20));
  };
  send();
  sock.on('disconnect', () => clearTimeout(timer));
});

server.listen(443, '127.0.0.1', () => console.log(`radio API stand-in on https://127.0.0.1:443, data ${DATA}`));

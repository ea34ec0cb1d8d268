// Stand-in for the app's two servers, which can't be had here: its REST API (ApiHandler's API_DOMAIN
// under /api, SERVICE_DOMAIN's getCar/ and getStop/) and its live-bus Socket.IO server (path
// /ws/socket.io, event TU-NGV-TUGREAT). It answers from data.json: every tick each bus moves one step
// along its line's route, and minutes are the distance left along the route at a fixed speed.
// Settings: PORT (8089), TICK_MS (3600, so that a step of STEP_M metres a tick is 20 km/h).
'use strict';
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const data = require(path.join(__dirname, 'data.json'));
const PORT = Number(process.env.PORT || 8089);
const TICK_MS = Number(process.env.TICK_MS || 3600);
const STEP_M = 20;
const METRES_PER_MINUTE = 20000 / 60;

function metres(a, b) {
  const rad = Math.PI / 180;
  const dLat = (b[0] - a[0]) * rad;
  const dLon = (b[1] - a[1]) * rad;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a[0] * rad) * Math.cos(b[0] * rad) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(h));
}
const point = (location) => [location.latitude, location.longitude];
const stopsById = new Map(data.stops.map((stop) => [stop.id, stop]));

// Each line's route is cut into steps of at most STEP_M metres that keep every vertex, so a bus
// passes each stop's exact coordinates; the route closes back to its first point.
for (const line of data.lines) {
  line.path = [];
  line.route.forEach((from, i) => {
    const to = line.route[(i + 1) % line.route.length];
    const n = Math.max(1, Math.ceil(metres(from, to) / STEP_M));
    for (let k = 0; k < n; k++) line.path.push([from[0] + (to[0] - from[0]) * k / n, from[1] + (to[1] - from[1]) * k / n]);
  });
  // Metres from the route's start to each path point, and round the whole route.
  line.from = line.path.map((p, i) => (i === 0 ? 0 : metres(line.path[i - 1], p)));
  line.from.forEach((m, i) => { if (i > 0) line.from[i] += line.from[i - 1]; });
  line.length = line.from[line.path.length - 1] + metres(line.path[line.path.length - 1], line.path[0]);
  line.stopIndex = line.stops.map((id) => {
    const at = point(stopsById.get(id).location);
    return line.path.findIndex((p) => metres(p, at) < 1);
  });
}
const linesById = new Map(data.lines.map((line) => [line.id, line]));

const buses = data.lines.flatMap((line) => line.buses.map((busName, i) => ({
  cid: `${line.id}${String(i + 1).padStart(2, '0')}`, bus_name: busName, line,
  index: Math.floor(i * line.path.length / line.buses.length),
})));

// Metres along the line's route from path index `from` forward to path index `to`, wrapping.
function along(line, from, to) {
  return (line.from[to] - line.from[from] + line.length) % line.length;
}
const minutes = (m) => Math.round(m / METRES_PER_MINUTE * 10) / 10;

function busState(bus) {
  const line = bus.line;
  const here = line.path[bus.index];
  const next = line.path[(bus.index + 1) % line.path.length];
  const dir = Math.round(Math.atan2((next[1] - here[1]) * Math.cos(here[0] * Math.PI / 180), next[0] - here[0]) * 180 / Math.PI + 360) % 360;
  return { cid: bus.cid, bus_name: bus.bus_name, bl_id: line.id, bl_name: line.name, lat: here[0], lon: here[1], dir };
}

const lineSummary = (line) => ({ id: line.id, bus_line_name: line.bus_line_name, name: line.name, bus_line_color_name: line.bus_line_color_name });
const stopSummary = (stop) => ({ id: stop.id, name: stop.name, location: stop.location });

// The buses of `lines` with their minutes to the stop `stopId`, soonest first.
function arrivals(lines, stopId) {
  return buses.filter((bus) => lines.includes(bus.line)).map((bus) => {
    const target = bus.line.stopIndex[bus.line.stops.indexOf(stopId)];
    return {
      cid: bus.cid, bus_name: bus.bus_name, bus_line_name: bus.line.bus_line_name, bl_name: bus.line.name,
      bus_line_color_name: bus.line.bus_line_color_name, time_in_minute: minutes(along(bus.line, bus.index, target)),
    };
  }).sort((a, b) => a.time_in_minute - b.time_in_minute);
}

function nearestStop(location) {
  const at = point(location);
  return data.stops.reduce((best, stop) => (metres(point(stop.location), at) < metres(point(best.location), at) ? stop : best));
}

// The lines serving `from` then `to`, in that order, fewest stops between first.
function findRoute(locations) {
  const from = nearestStop(locations[0]);
  const to = nearestStop(locations[1]);
  if (from.id === to.id) return { message: 'จุดเริ่มต้นและปลายทางอยู่ใกล้ป้ายเดียวกัน' };
  const lines = data.lines.filter((line) => line.stops.indexOf(from.id) >= 0 && line.stops.indexOf(from.id) < line.stops.indexOf(to.id))
    .sort((a, b) => (a.stops.indexOf(to.id) - a.stops.indexOf(from.id)) - (b.stops.indexOf(to.id) - b.stops.indexOf(from.id)));
  if (lines.length === 0) return { message: 'ไม่พบสายรถที่ไปถึงปลายทาง' };
  const line = lines[0];
  const first = line.stops.indexOf(from.id);
  const last = line.stops.indexOf(to.id);
  return {
    data: {
      stops: line.stops.slice(first, last + 1).map((id) => stopSummary(stopsById.get(id))),
      routes: line.path.slice(line.stopIndex[first], line.stopIndex[last] + 1),
      bus_lines: lines.map(lineSummary),
      buses: arrivals([line], from.id),
    },
  };
}

const feedbacks = [];

function answer(method, url, body) {
  const ok = (payload) => ({ success: true, data: payload });
  const refuse = (message) => ({ success: false, message });
  let m;
  if (method === 'POST' && url === '/api/stop/getStops') return ok(data.stops.map(stopSummary));
  if (method === 'GET' && (m = url.match(/^\/api\/stop\/getStop\/(\d+)$/))) {
    const stop = stopsById.get(Number(m[1]));
    if (!stop) return refuse('ไม่พบป้ายรถ');
    return ok({
      name: stop.name,
      bus_lines: data.lines.filter((line) => line.stops.includes(stop.id)).map(lineSummary),
      near_places: data.places.filter((place) => metres(point(place.location), point(stop.location)) < 300).map((place) => ({ name: place.name })),
    });
  }
  if (method === 'GET' && url === '/api/busline/getBusLines') return ok(data.lines.map(lineSummary));
  if (method === 'GET' && (m = url.match(/^\/api\/busline\/getRoutes\/(\d+)$/))) {
    const line = linesById.get(Number(m[1]));
    if (!line) return refuse('ไม่พบสายรถ');
    return ok({ ...lineSummary(line), stops: line.stops.map((id) => stopSummary(stopsById.get(id))), routes: line.path.concat([line.path[0]]) });
  }
  if (method === 'GET' && url === '/api/poi/getLocations') return ok(data.places.map((place) => ({ id: place.id, name: place.name, location: place.location })));
  if (method === 'POST' && url === '/api/poi/getRecommendLocation') {
    return ok(data.places.filter((place) => place.recommended).map((place) => ({ id: place.id, name: place.name, location: place.location })));
  }
  if (method === 'POST' && url === '/api/route/getBusLineByLocations') {
    if (!body || !Array.isArray(body.locations) || body.locations.length !== 2) return refuse('ต้องระบุจุดเริ่มต้นและปลายทาง');
    const found = findRoute(body.locations);
    return found.data ? ok(found.data) : refuse(found.message);
  }
  if (method === 'GET' && url === '/api/utility/getFeedbackAnswers') return ok(data.feedbackReasons);
  if (method === 'POST' && url === '/api/utility/postFeedback') {
    if (!body || !Number.isInteger(body.rate) || body.rate < 1 || body.rate > 5) return refuse('กรุณาให้คะแนน 1 ถึง 5 ดาว');
    feedbacks.push({ poi_id: body.poi_id, rate: body.rate, feedback: body.feedback || [], comment: body.comment || '' });
    console.log('feedback stored', JSON.stringify(feedbacks[feedbacks.length - 1]));
    return ok(null);
  }
  if (method === 'GET' && (m = url.match(/^\/getCar\/(\w+)$/))) {
    const bus = buses.find((b) => b.cid === m[1]);
    if (!bus) return refuse('ไม่พบรถ');
    const line = bus.line;
    // The next stop is the first one at or ahead of the bus along the route.
    const ahead = line.stopIndex.map((index, i) => ({ i, left: along(line, bus.index, index) })).sort((a, b) => a.left - b.left)[0];
    return ok({ stop_name: stopsById.get(line.stops[ahead.i]).name, time: minutes(ahead.left) });
  }
  if (method === 'GET' && (m = url.match(/^\/getStop\/(\d+)$/))) {
    const stopId = Number(m[1]);
    const lines = data.lines.filter((line) => line.stops.includes(stopId));
    return ok({ bus_lines: lines.map(lineSummary), buses: arrivals(lines, stopId) });
  }
  return null;
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let body = null;
    try { body = raw ? JSON.parse(raw) : null; } catch (e) { body = null; }
    const reply = answer(req.method, req.url, body);
    res.writeHead(reply ? 200 : 404, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(reply || { success: false, message: 'not found' }));
  });
});

const io = new Server(server, { path: '/ws/socket.io' });
setInterval(() => {
  const update = {};
  for (const bus of buses) {
    bus.index = (bus.index + 1) % bus.line.path.length;
    update[bus.cid] = busState(bus);
  }
  io.emit('TU-NGV-TUGREAT', update);
}, TICK_MS);

server.listen(PORT, '127.0.0.1', () => console.log(`stub server on http://127.0.0.1:${PORT}, tick ${TICK_MS} ms`));

'use strict';
// Runs the bundled player.js with a minimal fake document, localStorage, fetch and timers.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(
  path.join(__dirname, '../../main/assets/player/player.js'), 'utf8');
const TOKEN = 'ab12'.repeat(16);
const MANIFEST = { screen: 'Lobby', posters: ['/api/posters/a.png', '/api/posters/b.png'] };

function page(api, saved = {}) {
  const elements = {};
  const storage = new Map(Object.entries(saved));
  const timers = [];
  const calls = [];
  const window = {
    document: { getElementById: (id) => (elements[id] = elements[id] || { hidden: id === 'dialog' }) },
    localStorage: {
      getItem: (key) => (storage.has(key) ? storage.get(key) : null),
      setItem: (key, value) => storage.set(key, String(value)),
      removeItem: (key) => storage.delete(key),
    },
    fetch: (url, options) => {
      calls.push(url);
      const answer = api(url, options || {});
      if (!answer) return Promise.reject(new TypeError('Failed to fetch'));
      return Promise.resolve({ ok: answer[0] === 200, status: answer[0], json: () => Promise.resolve(answer[1]) });
    },
    setTimeout: (run) => timers.push(run),
    clearTimeout: () => {},
    setInterval: (run) => timers.push(run),
    clearInterval: () => {},
  };
  window.window = window;
  vm.runInNewContext(source, window);
  return { window, elements, storage, calls, timers };
}

const settle = () => new Promise((resolve) => setImmediate(resolve));

test('pairs, shows the posters in turn, and answers PWNative', async () => {
  let claimed = false;
  let online = true;
  const p = page((url, options) => {
    if (!online) return null;
    if (url === '/api/pair') return [200, { code: '123456', token: TOKEN }];
    assert.strictEqual(options.headers.Authorization, 'Bearer ' + TOKEN);
    return claimed ? [200, MANIFEST] : [202, {}];
  });
  await settle();
  assert.strictEqual(p.elements.code.textContent, '123456');
  assert.match(p.window.PWNative.connectionDetails(), /code 123456/);

  p.timers.shift()();
  await settle();
  assert.strictEqual(p.elements.poster.src, undefined);
  claimed = true;
  p.timers.shift()();
  await settle();
  assert.deepStrictEqual(JSON.parse(p.storage.get('posterwall-device-v1')), { token: TOKEN });
  assert.deepStrictEqual(JSON.parse(p.storage.get('posterwall-device-manifest-v1')),
    { token: TOKEN, manifest: MANIFEST });
  assert.strictEqual(p.elements.poster.src, '/api/posters/a.png');
  p.timers.shift()();
  assert.strictEqual(p.elements.poster.src, '/api/posters/b.png');
  assert.strictEqual(p.window.PWNative.connectionDetails(),
    'Paired with screen "Lobby", showing 2 posters.');
  assert.strictEqual(p.window.PWNative.closeDialog(), false);

  p.window.PWNative.disconnect();
  await settle();
  assert.strictEqual(p.storage.size, 0);
  assert.strictEqual(p.elements.pairing.hidden, false);
  assert.strictEqual(p.calls.filter((url) => url === '/api/pair').length, 2);
});

test('shows the cached artwork offline, keeps the turn on refresh, drops a refused pairing', async () => {
  const saved = {
    'posterwall-device-v1': JSON.stringify({ token: TOKEN }),
    'posterwall-device-manifest-v1': JSON.stringify({ token: TOKEN, manifest: MANIFEST }),
  };
  const cached = page(() => null, saved);
  await settle();
  assert.strictEqual(cached.elements.poster.src, '/api/posters/a.png');
  assert.strictEqual(cached.elements.dialog.hidden, false);
  assert.match(cached.window.PWNative.connectionDetails(), /offline/);
  assert.strictEqual(cached.window.PWNative.closeDialog(), true);
  assert.strictEqual(cached.elements.dialog.hidden, true);

  const live = page(() => [200, MANIFEST], saved);
  await settle();
  live.timers[0]();
  live.timers[1]();
  await settle();
  assert.strictEqual(live.elements.poster.src, '/api/posters/b.png');

  const refused = page((url) => (url === '/api/pair'
    ? [200, { code: '654321', token: TOKEN }] : [401, {}]), saved);
  await settle();
  assert.strictEqual(refused.storage.size, 0);
  assert.strictEqual(refused.elements.code.textContent, '654321');
});

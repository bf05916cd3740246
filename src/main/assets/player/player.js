'use strict';
// Pairs this TV with a phone through the player API, then shows the screen's posters in turn.
// The pairing and the last manifest stay in localStorage, so artwork shows without the API.
(function () {
  var PAIRING = 'posterwall-device-v1';
  var MANIFEST = 'posterwall-device-manifest-v1';
  var POLL_MS = 3000;
  var RETRY_MS = 30000;
  var POSTER_MS = 10000;
  var state = { token: null, code: null, manifest: null, index: 0, offline: false };
  var timers = { poll: null, poster: null };

  function element(id) { return document.getElementById(id); }

  function read(key) {
    try { return JSON.parse(localStorage.getItem(key) || '{}'); } catch (e) { return {}; }
  }

  function stopTimers() {
    clearTimeout(timers.poll);
    clearInterval(timers.poster);
    timers.poll = timers.poster = null;
  }

  function offline(retry) {
    state.offline = true;
    element('dialog').textContent = 'This TV is offline. Trying again soon.';
    element('dialog').hidden = false;
    timers.poll = setTimeout(retry, RETRY_MS);
  }

  function hideDialog() {
    var shown = !element('dialog').hidden;
    element('dialog').hidden = true;
    return shown;
  }

  function manifestRequest(token) {
    return fetch('/api/manifest', { headers: { Authorization: 'Bearer ' + token } });
  }

  function showPoster() {
    var posters = state.manifest.posters || [];
    element('poster').hidden = posters.length === 0;
    if (posters.length) element('poster').src = posters[state.index % posters.length];
  }

  // A refreshed manifest keeps the running turn, so every poster gets its time on screen.
  function display(manifest) {
    state.manifest = manifest;
    element('pairing').hidden = true;
    if (!timers.poster) {
      state.index = 0;
      timers.poster = setInterval(function () {
        state.index += 1;
        showPoster();
      }, POSTER_MS);
    }
    showPoster();
  }

  function save(token, manifest) {
    localStorage.setItem(PAIRING, JSON.stringify({ token: token }));
    localStorage.setItem(MANIFEST, JSON.stringify({ token: token, manifest: manifest }));
  }

  function forget() {
    localStorage.removeItem(PAIRING);
    localStorage.removeItem(MANIFEST);
  }

  function startPairing() {
    stopTimers();
    state.token = state.code = state.manifest = null;
    element('poster').hidden = true;
    element('pairing').hidden = false;
    element('code').textContent = '…';
    fetch('/api/pair', { method: 'POST' })
      .then(function (response) {
        if (!response.ok) throw new Error('pair ' + response.status);
        return response.json();
      })
      .then(function (pairing) {
        state.offline = false;
        hideDialog();
        state.code = pairing.code;
        element('code').textContent = pairing.code;
        waitForPhone(pairing.token);
      })
      .catch(function () { offline(startPairing); });
  }

  // Polls until the phone has claimed the code and the API answers with the manifest.
  function waitForPhone(token) {
    timers.poll = setTimeout(function () {
      manifestRequest(token)
        .then(function (response) {
          if (response.status === 401) return startPairing();
          if (response.status !== 200) return waitForPhone(token);
          return response.json().then(function (manifest) {
            state.token = token;
            state.code = null;
            save(token, manifest);
            display(manifest);
          });
        })
        .catch(function () { waitForPhone(token); });
    }, POLL_MS);
  }

  function refresh() {
    manifestRequest(state.token)
      .then(function (response) {
        if (response.status === 401) {
          forget();
          return startPairing();
        }
        if (!response.ok) throw new Error('manifest ' + response.status);
        return response.json().then(function (manifest) {
          state.offline = false;
          hideDialog();
          save(state.token, manifest);
          display(manifest);
          timers.poll = setTimeout(refresh, RETRY_MS);
        });
      })
      .catch(function () { offline(refresh); });
  }

  function start() {
    var token = read(PAIRING).token;
    if (!token) return startPairing();
    state.token = token;
    var cached = read(MANIFEST);
    if (cached.manifest && cached.token === token) display(cached.manifest);
    refresh();
  }

  window.PWNative = {
    connectionDetails: function () {
      var text;
      if (state.manifest) {
        text = 'Paired with screen "' + state.manifest.screen + '", showing '
          + (state.manifest.posters || []).length + ' posters.';
      } else if (state.code) {
        text = 'Waiting for your phone. Enter code ' + state.code + ' to pair this TV.';
      } else {
        text = 'Connecting to the player service.';
      }
      return state.offline ? text + ' This TV is offline.' : text;
    },
    disconnect: function () {
      forget();
      hideDialog();
      startPairing();
      return true;
    },
    closeDialog: hideDialog
  };

  start();
})();

'use strict';
// DorteZo browser page: plain fetch calls to the phone's local server.
var csrf = '';
var stateTimer = null;
var waitTimer = null;
var mode = '';
var previewUrls = [];

function $(id) { return document.getElementById(id); }
function el(tag, props) { return Object.assign(document.createElement(tag), props); }

function setStatus(text, isError) {
  $('status').textContent = text || '';
  $('status').className = isError ? 'error' : '';
}

function show(section) {
  ['connect-section', 'waiting-section', 'main-section'].forEach(function (id) {
    $(id).hidden = id !== section;
  });
}

function formatBytes(n) {
  var units = ['B', 'KB', 'MB', 'GB', 'TB'];
  var i = 0;
  while (n >= 1024 && i < units.length - 1) { n /= 1024; i++; }
  return (i ? n.toFixed(1) : n) + ' ' + units[i];
}

// Sends a request; a failed one throws an Error carrying the server's JSON "error" text.
async function request(method, path, body, headers) {
  headers = headers || {};
  if (method !== 'GET') {
    headers['X-DorteZo'] = '1';
    if (csrf) headers['X-CSRF-Token'] = csrf;
  }
  var res = await fetch(path, { method: method, headers: headers, body: body, credentials: 'same-origin' });
  if (!res.ok) {
    var message = 'Request failed (' + res.status + ')';
    try { var data = await res.json(); if (data && data.error) message = data.error; } catch (e) { /* not JSON */ }
    var error = new Error(message);
    error.status = res.status;
    throw error;
  }
  return res;
}

async function requestJson(method, path, value) {
  var body = value === undefined ? undefined : JSON.stringify(value);
  var headers = value === undefined ? {} : { 'Content-Type': 'application/json' };
  return (await request(method, path, body, headers)).json();
}

function stopTimers() {
  clearInterval(stateTimer); stateTimer = null;
  clearInterval(waitTimer); waitTimer = null;
}

// Back to the connect form, e.g. after disconnect or when the session is gone.
function toConnect(message, isError) {
  stopTimers();
  csrf = '';
  mode = '';
  clearFiles();
  $('files-section').hidden = true;
  $('upload-results').textContent = $('text-result').textContent = '';
  show('connect-section');
  setStatus(message, isError);
}

function failed(error) {
  if (error.status === 401) toConnect(error.message, true);
  else setStatus(error.message, true);
}

// Shows the page that fits a session reply {approved, csrf, name}.
function useSession(session) {
  csrf = session.csrf;
  $('session-name').textContent = session.name;
  if (!session.approved) {
    show('waiting-section');
    if (!waitTimer) waitTimer = setInterval(pollSession, 2000);
    return;
  }
  clearInterval(waitTimer); waitTimer = null;
  show('main-section');
  refreshState();
  if (!stateTimer) stateTimer = setInterval(refreshState, 3000);
}

async function pollSession() {
  try { useSession(await requestJson('GET', '/api/session')); } catch (e) { failed(e); }
}

async function connect(event) {
  event.preventDefault();
  var body = { name: $('device-name').value };
  if (!$('pin-row').hidden) body.pin = $('pin').value;
  $('connect-button').disabled = true;
  try {
    setStatus('');
    useSession(await requestJson('POST', '/api/session', body));
    $('pin').value = '';
  } catch (e) {
    setStatus(e.message, true);
  }
  $('connect-button').disabled = false;
}

async function disconnect() {
  try { await requestJson('DELETE', '/api/session'); } catch (e) { if (e.status !== 401) return setStatus(e.message, true); }
  toConnect('Disconnected.', false);
}

async function refreshState() {
  try {
    var state = await requestJson('GET', '/api/state');
    $('state-mode').textContent = state.mode === 'SEND_RECEIVE' ? 'Send & receive' : 'Receive only';
    $('state-mode').dataset.mode = state.mode;
    $('state-upload-limit').textContent = formatBytes(state.maxUploadBytes);
    $('state-devices').textContent = state.connectedDevices;
    $('state-slots').textContent = state.availableTransferSlots;
    renderDownloads(state.downloads || []);
    if (state.mode !== mode) {
      mode = state.mode;
      $('files-section').hidden = mode !== 'SEND_RECEIVE';
      if (mode === 'SEND_RECEIVE') loadFiles(); else clearFiles();
    }
  } catch (e) { failed(e); }
}

function renderDownloads(downloads) {
  var list = $('downloads-list');
  list.textContent = '';
  downloads.forEach(function (d) {
    var li = el('li', { textContent: d.title + ' - ' + formatBytes(d.bytes) + (d.total != null ? ' of ' + formatBytes(d.total) : '') + ' ' });
    var button = el('button', { type: 'button', id: 'cancel-' + d.id, className: 'cancel-button', textContent: 'Cancel' });
    button.addEventListener('click', function () { cancelTransfer(d.id); });
    li.appendChild(button);
    list.appendChild(li);
  });
}

async function cancelTransfer(id) {
  try {
    await requestJson('DELETE', '/api/transfers/' + encodeURIComponent(id));
    setStatus('Transfer cancelled.');
  } catch (e) { failed(e); }
  refreshState();
}

// One raw POST per file, one after another so a single page never takes all transfer slots.
async function upload(event) {
  event.preventDefault();
  var files = Array.prototype.slice.call($('upload-files').files);
  if (!files.length) return setStatus('Choose one or more files first.', true);
  $('upload-button').disabled = true;
  for (var i = 0; i < files.length; i++) {
    var file = files[i];
    var li = el('li', { textContent: file.name + ': uploading...' });
    $('upload-results').appendChild(li);
    try {
      var res = await request('POST', '/api/upload', file, { 'X-Filename': encodeURIComponent(file.name) });
      var data = await res.json();
      li.textContent = file.name + ': uploaded as ' + data.name;
      li.className = 'ok';
    } catch (e) {
      li.textContent = file.name + ': ' + e.message;
      li.className = 'error';
      failed(e);
      if (e.status === 401) break;
    }
  }
  $('upload-files').value = '';
  $('upload-button').disabled = false;
}

async function sendText(event) {
  event.preventDefault();
  $('text-button').disabled = true;
  try {
    var data = await requestJson('POST', '/api/text', { text: $('text-input').value });
    $('text-result').textContent = 'Sent: ' + data.name;
    $('text-input').value = '';
  } catch (e) {
    $('text-result').textContent = '';
    failed(e);
  }
  $('text-button').disabled = false;
}

function clearFiles() {
  previewUrls.forEach(function (url) { URL.revokeObjectURL(url); });
  previewUrls = [];
  $('files-list').textContent = '';
}

async function loadFiles() {
  var data;
  try { data = await requestJson('GET', '/api/files'); } catch (e) { return failed(e); }
  clearFiles();
  var previews = [];
  data.files.forEach(function (f) {
    var li = el('li', { id: 'file-' + f.id });
    if (f.preview) {
      var img = el('img', { id: 'preview-' + f.id, className: 'preview', alt: f.name });
      li.appendChild(img);
      previews.push({ id: f.id, img: img });
    }
    li.appendChild(document.createTextNode(f.name + ' (' + formatBytes(f.size) + ') '));
    li.appendChild(el('a', { id: 'download-' + f.id, href: '/api/download/' + encodeURIComponent(f.id), download: f.name, textContent: 'Download' }));
    $('files-list').appendChild(li);
  });
  // Previews also use transfer slots, so they load one at a time.
  for (var i = 0; i < previews.length; i++) {
    try {
      var blob = await (await request('GET', '/api/preview/' + encodeURIComponent(previews[i].id))).blob();
      var url = URL.createObjectURL(blob);
      previewUrls.push(url);
      previews[i].img.src = url;
    } catch (e) { failed(e); if (e.status === 401) break; }
  }
}

async function start() {
  $('connect-form').addEventListener('submit', connect);
  $('disconnect-button').addEventListener('click', disconnect);
  $('cancel-waiting-button').addEventListener('click', disconnect);
  $('upload-form').addEventListener('submit', upload);
  $('text-form').addEventListener('submit', sendText);
  $('files-refresh-button').addEventListener('click', loadFiles);
  try {
    var info = await requestJson('GET', '/api/info');
    $('pin-row').hidden = !info.pinRequired;
  } catch (e) { setStatus(e.message, true); }
  // An existing session cookie resumes; otherwise the connect form shows.
  try { useSession(await requestJson('GET', '/api/session')); } catch (e) {
    if (e.status === 401) toConnect(''); else toConnect(e.message, true);
  }
}

document.addEventListener('DOMContentLoaded', start);

#!/usr/bin/env node
/*
 * Stand-in for the ZenleVik signaling service, the maker's server, which cannot be had here.
 * Written from what the client asks of it; everything the PeerJS server already does (the XHR
 * stream, the WebSocket, relaying, expiry and refusing other keys) is handed on to the `peer`
 * package. Its own parts:
 *   GET /<key>/id?ts=...[&id=ID]  {"id": ..., "credential": ...}: ID when nobody holds it, else a
 *                                  fresh id; the credential is an HMAC of "key$id" with a secret
 *                                  made at start.
 *   GET /active/list/<key>        the ids open under that key, as a JSON array.
 * Start: node stubs/zenlevik-server.js --port N --key K
 */
var crypto = require('crypto');
var express = require('express');
var http = require('http');
var ExpressPeerServer = require('peer').ExpressPeerServer;

var args = {};
for (var i = 2; i + 1 < process.argv.length; i += 2) {
  args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
}
var key = args.key || 'peerjs';
var secret = crypto.randomBytes(32);

var app = express();
var server = http.createServer(app);
var peers = ExpressPeerServer(server, { key: key });

function clientsOf(k) {
  return peers._clients[k] || {};
}

app.get('/:key/id', function (req, res) {
  var id = req.query.id;
  if (!id || clientsOf(req.params.key)[id]) {
    id = peers._generateClientId(req.params.key);
  }
  var credential = crypto.createHmac('sha256', secret).update(req.params.key + '$' + id).digest('base64');
  res.json({ id: id, credential: credential });
});

app.get('/active/list/:key', function (req, res) {
  if (!peers._clients[req.params.key]) {
    res.sendStatus(404);
    return;
  }
  res.json(Object.keys(peers._clients[req.params.key]));
});

app.use('/', peers);

server.listen(parseInt(args.port || '9000', 10), function () {
  console.log('Started ZenleVik stand-in on port %d, key %s', server.address().port, key);
});

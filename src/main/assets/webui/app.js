// Game overlay: native code calls the window.__on… hooks, the page calls window.NativeBridge.
(function () {
  'use strict';
  var $ = function (id) { return document.getElementById(id); };
  var LINK = /(https?:\/\/[^\s]+)/i;
  var dialog = null;
  var scoreboardOpen = false;
  var weaponSlot = 0;

  // Appends text to element, turning http(s) links into anchors opened through NativeBridge.
  function appendText(element, text) {
    text.split(LINK).forEach(function (part, index) {
      if (index % 2 === 0) {
        element.appendChild(document.createTextNode(part));
        return;
      }
      var link = document.createElement('a');
      link.href = '#';
      link.textContent = part;
      link.onclick = function (e) { e.preventDefault(); NativeBridge.openLink(part); };
      element.appendChild(link);
    });
  }

  // Tells native code which rectangles take touches; everything else reaches the game.
  function updateTouchZones() {
    var zones = [];
    document.querySelectorAll('a, button, input, li, #scoreboard').forEach(function (el) {
      if (el.offsetParent === null) return;
      var r = el.getBoundingClientRect();
      if (r.width > 0 && r.height > 0) zones.push({ x: r.left, y: r.top, w: r.width, h: r.height });
    });
    NativeBridge.setTouchZones(JSON.stringify({ modal: dialog !== null, zones: zones }));
  }

  function chatLines() {
    return (window.__CLIENT_INFO__ && window.__CLIENT_INFO__.chatLines) || NativeBridge.getChatLines();
  }

  window.__onChatMessage = function (name, text, color) {
    var chat = $('chat');
    var line = document.createElement('div');
    line.style.color = color;
    appendText(line, name ? name + ': ' + text : text);
    chat.appendChild(line);
    while (chat.children.length > chatLines()) chat.removeChild(chat.firstChild);
    updateTouchZones();
  };

  window.__onKeyboardHeight = function (height) {
    $('chat-input').style.bottom = (8 + height) + 'px';
    updateTouchZones();
  };

  function sendChat() {
    var text = $('chat-text').value;
    if (text) NativeBridge.postChatText(text);
    $('chat-text').value = '';
    $('chat-input').hidden = true;
    NativeBridge.hideKeyboard();
    updateTouchZones();
  }

  function answerDialog(button) {
    if (dialog === null) return;
    var d = dialog;
    NativeBridge.sendDialogResponse(d.id, button, d.listItem, $('dialog-input').value);
    window.__onHideDialog();
  }

  // Styles: 0 message, 1 input, 2 list, 3 password, 4 list with columns, 5 the same with a header line.
  window.__onShowDialog = function (id, style, caption, body, button1, button2) {
    var isList = style === 2 || style === 4 || style === 5;
    dialog = { id: id, listItem: isList ? 0 : -1 };
    $('dialog-caption').textContent = caption;
    $('dialog-body').textContent = '';
    $('dialog-list').textContent = '';
    if (isList) {
      var lines = body.split('\n');
      lines.forEach(function (line, index) {
        var item = document.createElement('li');
        var choice = style === 5 ? index - 1 : index;
        item.textContent = line.replace(/\t/g, '   ');
        if (choice < 0) {
          item.className = 'header';
        } else {
          if (choice === 0) item.className = 'selected';
          item.onclick = function () {
            dialog.listItem = choice;
            document.querySelectorAll('#dialog-list li.selected').forEach(function (li) { li.className = ''; });
            item.className = 'selected';
          };
        }
        $('dialog-list').appendChild(item);
      });
    } else {
      appendText($('dialog-body'), body);
    }
    var input = $('dialog-input');
    input.hidden = style !== 1 && style !== 3;
    input.type = style === 3 ? 'password' : 'text';
    input.value = '';
    $('dialog-button1').textContent = button1;
    $('dialog-button2').textContent = button2;
    $('dialog-button2').hidden = !button2;
    $('dialog').hidden = false;
    updateTouchZones();
  };

  window.__onHideDialog = function () {
    dialog = null;
    $('dialog').hidden = true;
    updateTouchZones();
  };

  window.__onHudState = function (money, wanted, hp, armour, hunger, weapon, ammo) {
    $('hud').textContent = '$' + money + '  ★' + wanted + '  ❤ ' + hp + '  броня ' + armour +
      '  голод ' + hunger + '  зброя ' + weapon + ' (' + ammo + ')';
  };

  window.__onVehicleState = function (inVehicle, vehicleHealth, engineState, fuel, speed, modelId) {
    $('vehicle').hidden = !inVehicle;
    $('vehicle').textContent = 'Авто ' + modelId + '  стан ' + vehicleHealth + '  двигун ' +
      (engineState ? 'увімк.' : 'вимк.') + '  пальне ' + fuel + '  ' + speed + ' км/год';
  };

  function setScoreboard(open) {
    scoreboardOpen = open;
    $('scoreboard').hidden = !open;
    NativeBridge.setScoreboardOpen(open);
    updateTouchZones();
  }

  window.__onToggleScoreboard = function () { setScoreboard(!scoreboardOpen); };

  // Fills the table from a JSON list of player objects (or an object holding one), a column a key.
  window.__onScoreboard = function (json) {
    var data = JSON.parse(json);
    var rows = Array.isArray(data) ? data : (data.players || []);
    var table = $('scoreboard-table');
    table.textContent = '';
    if (rows.length === 0) return;
    var keys = Object.keys(rows[0]);
    [keys].concat(rows.map(function (row) { return keys.map(function (k) { return row[k]; }); }))
      .forEach(function (cells, index) {
        var tr = table.insertRow();
        cells.forEach(function (cell) {
          var td = document.createElement(index === 0 ? 'th' : 'td');
          td.textContent = cell;
          tr.appendChild(td);
        });
      });
  };

  window.__onPanelState = function (state) {
    $('status').textContent = 'Стан з\'єднання: ' + state;
  };

  window.__onServerEvent = function (json) {
    var text = json;
    try {
      var event = JSON.parse(json);
      text = event.text || event.message || json;
    } catch (e) { /* shown as it came */ }
    var notice = $('notice');
    notice.textContent = text;
    notice.hidden = false;
    clearTimeout(notice.timer);
    notice.timer = setTimeout(function () { notice.hidden = true; }, 5000);
  };

  window.__onNativeBack = function () {
    if (dialog !== null) answerDialog(0);
    else if (scoreboardOpen) setScoreboard(false);
    else NativeBridge.cancelTextdrawSelect();
  };

  $('chat-open').onclick = function () {
    $('chat-input').hidden = false;
    $('chat-text').focus();
    updateTouchZones();
  };
  $('chat-send').onclick = sendChat;
  $('chat-text').onkeydown = function (e) { if (e.key === 'Enter') sendChat(); };
  $('dialog-button1').onclick = function () { answerDialog(1); };
  $('dialog-button2').onclick = function () { answerDialog(0); };
  document.querySelectorAll('[data-key]').forEach(function (button) {
    button.onclick = function () { NativeBridge.pressGameKey(parseInt(button.dataset.key, 10)); };
  });
  $('weapon').onclick = function () {
    weaponSlot = (weaponSlot + 1) % 13;
    NativeBridge.switchWeapon(weaponSlot);
  };
  $('passenger').onclick = function () { NativeBridge.enterVehicleAsPassenger(); };
  window.addEventListener('resize', updateTouchZones);

  // The token is injected when the page has finished loading; the ready event waits for it.
  var readyTimer = setInterval(function () {
    if (window.__CEF_TOKEN__ === undefined) return;
    clearInterval(readyTimer);
    NativeBridge.postToServer(JSON.stringify({ event: 'ready', token: window.__CEF_TOKEN__ }));
  }, 100);
  updateTouchZones();
})();

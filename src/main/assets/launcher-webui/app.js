// Launcher page: native events arrive through window.__onNativeEvent, calls go out through window.Native.
(function () {
  'use strict';
  var $ = function (id) { return document.getElementById(id); };
  var SCREENS = ['status', 'offline', 'permissions', 'confirm', 'progress', 'main'];

  function show(screen) {
    SCREENS.forEach(function (id) { $(id).hidden = id !== screen; });
  }

  function megabytes(bytes) {
    return (bytes / 1048576).toFixed(1) + ' МБ';
  }

  function showProgress(p) {
    show('progress');
    var phases = { CheckUpdate: 'Перевірка оновлень', DownloadGameData: 'Завантаження файлів гри', DownloadGame: 'Завантаження оновлення' };
    $('progress-phase').textContent = phases[p.phase] || p.phase;
    $('progress-file').textContent = (p.filename || '') +
      (p.totalfiles ? ' (файл ' + p.currentfile + ' з ' + p.totalfiles + ')' : '');
    $('progress-bar').value = p.total > 0 ? p.current / p.total : 0;
    $('progress-bytes').textContent = megabytes(p.current) + ' з ' + megabytes(p.total);
  }

  function showServers(servers) {
    var list = $('servers');
    list.textContent = '';
    servers.forEach(function (s) {
      var item = document.createElement('li');
      if (s.queried) item.className = s.status;
      var name = document.createElement('div');
      name.className = 'name';
      name.textContent = s.serverName + (s.hasPassword ? ' (пароль)' : '');
      var details = document.createElement('div');
      details.className = 'details';
      details.textContent = s.address + ':' + s.port + ' · ' + s.currentPlayerCount + '/' + s.maxPlayerCount +
        ' · ' + s.language + (s.queried ? ' · ' + s.status : '');
      item.appendChild(name);
      item.appendChild(details);
      item.onclick = function () { Native.connectToServer(s.address, s.port); };
      list.appendChild(item);
    });
  }

  function showSettings(st) {
    $('nickname').value = st.nickname;
    var version = $('version');
    version.textContent = '';
    st.versionTitles.forEach(function (title, index) {
      var option = document.createElement('option');
      option.value = index;
      option.textContent = title;
      version.appendChild(option);
    });
    version.value = st.version;
    ['androidKeyboard', 'aim', 'fpsDisplay', 'modifiedData'].forEach(function (key) { $(key).checked = st[key]; });
    $('messageCount').value = st.messageCount;
    $('fpsLimit').value = st.fpsLimit;
    $('about').textContent = 'Версія ' + st.appVersion + ' (збірка ' + st.appBuild + ', ' + st.appAbi + ')';
  }

  window.__onNativeEvent = function (name, payload) {
    switch (name) {
      case 'network:offline': show('offline'); break;
      case 'permission:needed': show('permissions'); break;
      case 'update:confirm': show('confirm'); break;
      case 'update:progress': showProgress(payload); break;
      case 'update:done':
        show('main');
        Native.refreshServers();
        Native.getSettings();
        break;
      case 'servers:list': showServers(payload); break;
      case 'settings:state': showSettings(payload); break;
    }
  };

  $('retry').onclick = function () { show('status'); Native.retryNetworkCheck(); };
  $('grant').onclick = function () { Native.requestPermissions(); };
  $('confirm-yes').onclick = function () { show('status'); Native.confirmGameDataUpdate(true); };
  $('confirm-no').onclick = function () { Native.confirmGameDataUpdate(false); };
  $('refresh').onclick = function () { Native.refreshServers(); };
  $('open-settings').onclick = function () { $('settings').hidden = !$('settings').hidden; };
  $('nickname').onchange = function () { Native.setNickname(this.value); };
  $('version').onchange = function () { Native.setVersion(parseInt(this.value, 10)); };
  $('androidKeyboard').onchange = function () { Native.setAndroidKeyboard(this.checked); };
  $('aim').onchange = function () { Native.setAim(this.checked); };
  $('fpsDisplay').onchange = function () { Native.setFpsDisplay(this.checked); };
  $('modifiedData').onchange = function () { Native.setModifiedData(this.checked); };
  $('messageCount').onchange = function () { Native.setMessageCount(parseInt(this.value, 10) || 0); };
  $('fpsLimit').onchange = function () { Native.setFpsLimit(parseInt(this.value, 10) || 0); };
  $('reinstall-data').onclick = function () { Native.triggerReinstallGameData(); };
  $('reinstall-apk').onclick = function () { Native.triggerReinstallApk(); };
  $('site').onclick = function (e) { e.preventDefault(); Native.openLink('https://privavel.example'); };

  Native.ready();
})();

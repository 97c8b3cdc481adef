// The automation page's script: the hub blocks (fields and inputs as core/automation/Executor.kt reads
// them), the toolbox, the workspace, the buttons and overlays that call window.AndroidBridge, and the
// functions the Kotlin side calls: applyTheme, __dispatchBridgeSignal, closeShelfOverlay, closeReport, saveNow.
'use strict';
var bridge = window.AndroidBridge;
var TEXT = {
  zh: { check: '检查', run: '运行', step: '单步', pause: '暂停', resume: '继续', stop: '停止', safety: '安全断电',
    save: '保存', saveAs: '另存为', shelf: '编排', report: '报告', export: '导出', closeShelf: '关闭', closeReport: '关闭',
    history: '历史', name: '编排名称', valid: '校验通过：%1 个积木', invalid: '校验失败：', noReport: '暂无报告', noFlows: '暂无编排',
    flow: '流程', action: '动作', time: '时间', acquire: '采集', logic: '逻辑', verdict: '判定',
    start: '开始', power: '通道 %1 %2', on: '上电', off: '断电', wait: '等待 %1 秒',
    waitUsb: '等待 USB %1 通道 %2 %3 %4 超时 %5 秒', reenumerate: '重新枚举', enumerated: '已枚举',
    any: '任意设备', vidpid: 'VID:PID', serial: '序列号', product: '产品名称', waitUntil: '等待直到 %1 最多 %2 秒',
    forever: '无限重复 %1 %2', safetyOff: '参与通道安全断电', setVerdict: '判定 %1', pass: '判定 PASS', fail: '判定 FAIL',
    log: '日志 %1', chState: '通道 %1 为 %2', sensor: '通道 %1 %2', usbMatch: '通道 %1 USB %2 %3',
    voltage: '电压', current: '电流', powerW: '功率', energy: '电量', isOn: '是否上电',
    idle: '空闲', running: '运行中', paused: '已暂停', finished: '已完成', failed: '失败', stopped: '已停止' },
  en: { check: 'Check', run: 'Run', step: 'Step', pause: 'Pause', resume: 'Resume', stop: 'Stop', safety: 'Safety off',
    save: 'Save', saveAs: 'Save as', shelf: 'Flows', report: 'Report', export: 'Export', closeShelf: 'Close', closeReport: 'Close',
    history: 'History', name: 'Flow name', valid: 'Valid: %1 blocks', invalid: 'Check failed: ', noReport: 'No report yet', noFlows: 'No saved flows',
    flow: 'Flow', action: 'Action', time: 'Time', acquire: 'Acquire', logic: 'Logic', verdict: 'Verdict',
    start: 'start', power: 'channel %1 %2', on: 'power on', off: 'power off', wait: 'wait %1 s',
    waitUsb: 'wait for USB %1 on %2 %3 %4 timeout %5 s', reenumerate: 're-enumerate', enumerated: 'enumerated',
    any: 'any device', vidpid: 'VID:PID', serial: 'serial', product: 'product', waitUntil: 'wait until %1 at most %2 s',
    forever: 'repeat forever %1 %2', safetyOff: 'safety power-off', setVerdict: 'verdict %1', pass: 'PASS', fail: 'FAIL',
    log: 'log %1', chState: 'channel %1 is %2', sensor: 'channel %1 %2', usbMatch: 'channel %1 USB %2 %3',
    voltage: 'voltage', current: 'current', powerW: 'power', energy: 'energy', isOn: 'is on',
    idle: 'Idle', running: 'Running', paused: 'Paused', finished: 'Finished', failed: 'Failed', stopped: 'Stopped' }
};
var lang = 'zh', t = TEXT.zh, ws = null, flowName = '', shownReport = null;

function channel() {
  var opts = [];
  for (var i = 1; i <= 8; i++) opts.push(['CH' + i, 'CH' + i]);
  return { type: 'field_dropdown', name: 'CHANNEL', options: opts };
}
function choice(name, values) {
  return { type: 'field_dropdown', name: name, options: values.map(function (v) { return [t[v[0]] || v[0], v[1]]; }) };
}
function num(name, value, min) { return { type: 'field_number', name: name, value: value, min: min }; }
function text(name, value) { return { type: 'field_input', name: name, text: value }; }
var USB_MATCH = [['any', 'any'], ['vidpid', 'vidpid'], ['serial', 'serial'], ['product', 'product']];

function defineBlocks() {
  var stmt = { previousStatement: null, nextStatement: null };
  function block(type, msg, args, style, more) {
    return Object.assign({ type: type, message0: msg, args0: args, style: 'hub_' + style, inputsInline: true }, more);
  }
  Blockly.defineBlocksWithJsonArray([
    block('hub_start', t.start, [], 'flow', { nextStatement: null }),
    block('hub_power', t.power, [channel(), choice('MODE', [['on', 'on'], ['off', 'off']])], 'action', stmt),
    block('hub_wait', t.wait, [num('SECONDS', 1, 0.01)], 'time', stmt),
    block('hub_wait_usb', t.waitUsb, [choice('MODE', [['reenumerate', 'reenumerate'], ['enumerated', 'enumerated']]),
      channel(), choice('MATCH', USB_MATCH), text('VALUE', ''), num('TIMEOUT', 10, 1)], 'time', stmt),
    block('hub_wait_until', t.waitUntil, [{ type: 'input_value', name: 'CONDITION', check: 'Boolean' }, num('TIMEOUT', 10, 1)], 'time', stmt),
    block('hub_repeat_forever', t.forever, [{ type: 'input_dummy' }, { type: 'input_statement', name: 'DO' }], 'flow',
      { previousStatement: null, inputsInline: false }),
    block('hub_safety_off', t.safetyOff, [], 'action', stmt),
    block('hub_verdict', t.setVerdict, [choice('RESULT', [['PASS', 'PASS'], ['FAIL', 'FAIL']])], 'verdict', stmt),
    block('hub_pass', t.pass, [], 'verdict', stmt),
    block('hub_fail', t.fail, [], 'verdict', stmt),
    block('hub_log', t.log, [text('TEXT', '')], 'action', stmt),
    block('hub_channel_state', t.chState, [channel(), choice('STATE', [['on', 'on'], ['off', 'off']])], 'acquire', { output: 'Boolean' }),
    block('hub_sensor', t.sensor, [channel(), choice('METRIC', [['voltage', 'voltage'], ['current', 'current'],
      ['powerW', 'power'], ['energy', 'energy'], ['isOn', 'is_on']])], 'acquire', { output: 'Number' }),
    block('hub_usb_match', t.usbMatch, [channel(), choice('MATCH', USB_MATCH), text('VALUE', '')], 'acquire', { output: 'Boolean' })
  ]);
}

function toolbox() {
  function cat(name, blocks) {
    return { kind: 'category', name: t[name], categorystyle: 'hub_' + name, contents: blocks.map(function (b) {
      return typeof b === 'string' ? { kind: 'block', type: b } : Object.assign({ kind: 'block' }, b); }) };
  }
  var number = function (n) { return { shadow: { type: 'math_number', fields: { NUM: n } } }; };
  return { kind: 'categoryToolbox', contents: [
    cat('flow', ['hub_start', { type: 'controls_if', extraState: { hasElse: true } },
      { type: 'controls_repeat_ext', inputs: { TIMES: number(3) } }, 'hub_repeat_forever']),
    cat('action', ['hub_power', 'hub_safety_off', 'hub_log']),
    cat('time', ['hub_wait', 'hub_wait_usb', 'hub_wait_until']),
    cat('acquire', ['hub_channel_state', 'hub_sensor', 'hub_usb_match']),
    cat('logic', ['logic_compare', 'logic_operation', 'logic_negate', 'logic_boolean', 'math_number']),
    cat('verdict', ['hub_verdict', 'hub_pass', 'hub_fail'])
  ] };
}

var CATS = { flow: '#5b80a5', action: '#5ba55b', time: '#a5745b', acquire: '#5ba5a5', logic: '#5b67a5', verdict: '#a55b80' };
var theme = {};
function blocklyTheme() {
  var blocks = Object.assign({}, Blockly.Themes.Classic.blockStyles), cats = {};
  Object.keys(CATS).forEach(function (k) {
    var c = theme['cat_' + k] || CATS[k];
    blocks['hub_' + k] = { colourPrimary: c };
    cats['hub_' + k] = { colour: c };
  });
  blocks.logic_blocks = blocks.math_blocks = blocks.hub_logic;
  blocks.loop_blocks = blocks.hub_flow;
  var ui = {};
  [['workspaceBackgroundColour', 'background'], ['toolboxBackgroundColour', 'surface'], ['toolboxForegroundColour', 'text'],
    ['flyoutBackgroundColour', 'surfaceSunken'], ['flyoutForegroundColour', 'text'], ['scrollbarColour', 'border']]
    .forEach(function (p) { if (theme[p[1]]) ui[p[0]] = theme[p[1]]; });
  return new Blockly.Theme('hub', blocks, cats, ui);
}

/** Called by AndroidBridge.setTheme with the JSON of automationCssTheme (colours, fonts and sizes). */
function applyTheme(css) {
  theme = css || {};
  Object.keys(theme).forEach(function (k) {
    var v = theme[k];
    document.documentElement.style.setProperty('--' + k, typeof v === 'number' ? v + 'px' : v);
  });
  if (ws) ws.setTheme(blocklyTheme());
}

function flowJson() { return JSON.stringify(Blockly.serialization.workspaces.save(ws)); }
function loadFlow(saved) {
  if (!saved || !saved.json) return false;
  Blockly.serialization.workspaces.load(JSON.parse(saved.json), ws);
  flowName = saved.name || '';
  document.getElementById('name').value = flowName;
  return true;
}
function say(line) {
  var out = document.getElementById('out');
  out.textContent += line + '\n';
  out.scrollTop = out.scrollHeight;
}
var run = { state: 'idle', verdict: '', wait: '' };
function showStatus() {
  document.getElementById('status').textContent = [t[run.state] || run.state, run.verdict, run.wait].filter(Boolean).join(' · ');
}

function setLanguage(l) {
  lang = l === 'en' ? 'en' : 'zh';
  t = TEXT[lang];
  Object.assign(Blockly.Msg, lang === 'en' ? MSG_EN : MSG_ZH);
  document.querySelectorAll('[data-act]').forEach(function (b) { b.textContent = t[b.dataset.act]; });
  document.querySelectorAll('[data-text]').forEach(function (b) { b.textContent = t[b.dataset.text]; });
  document.getElementById('name').placeholder = t.name;
  defineBlocks();
  if (!ws) return;
  var state = Blockly.serialization.workspaces.save(ws);
  ws.updateToolbox(toolbox());
  Blockly.serialization.workspaces.load(state, ws);
}

function showReport(r) {
  shownReport = r;
  document.getElementById('reportBody').textContent = !r ? t.noReport :
    r.verdict + ' · ' + r.status + (r.errorReason ? ' · ' + r.errorReason : '') + ' · ' + r.elapsed + ' s · ' +
    r.blockCount + '\n' + r.startedAt + '\n' + r.events.join('\n');
}
function openReport() {
  showReport(JSON.parse(bridge.getLastReport()));
  var list = document.getElementById('history');
  list.textContent = '';
  JSON.parse(bridge.getHistory()).forEach(function (r) {
    var b = document.createElement('button');
    b.className = 'row ' + r.verdict;
    b.textContent = r.startedAt + ' · ' + r.verdict + ' · ' + r.status;
    b.onclick = function () { showReport(r); };
    list.appendChild(b);
  });
  document.getElementById('exportMsg').textContent = '';
  document.getElementById('report').hidden = false;
  bridge.setReportOpen(true);
}
function closeReport() {
  document.getElementById('report').hidden = true;
  bridge.setReportOpen(false);
}
function openShelf() {
  var list = document.getElementById('flows'), names = JSON.parse(bridge.listFlows());
  list.textContent = names.length ? '' : t.noFlows;
  names.forEach(function (name) {
    var b = document.createElement('button');
    b.className = 'row';
    b.textContent = name;
    b.onclick = function () { loadFlow(JSON.parse(bridge.loadFlowByName(name))); closeShelfOverlay(); };
    list.appendChild(b);
  });
  document.getElementById('shelf').hidden = false;
  bridge.setShelfOverlayOpen(true);
}
function closeShelfOverlay() {
  document.getElementById('shelf').hidden = true;
  bridge.setShelfOverlayOpen(false);
}
/** Saves the current flow (flows/current.json); the Kotlin side calls it before the view is rebuilt. */
function saveNow(show) {
  var msg = bridge.saveFlow(flowJson(), document.getElementById('name').value);
  if (show) say(msg);
  return msg;
}

var ACTIONS = {
  check: function () {
    var r = JSON.parse(bridge.checkFlow(flowJson()));
    say(r.valid ? t.valid.replace('%1', r.blockCount) : t.invalid + r.errors.join('; '));
  },
  run: function () { bridge.runFlow(flowJson()); },
  step: function () {
    var s = bridge.getRunState();
    if (s === 'running' || s === 'paused') bridge.stepFlow(); else bridge.runFlowStep(flowJson());
  },
  pause: function () { bridge.pauseFlow(); },
  resume: function () { bridge.resumeFlow(); },
  stop: function () { bridge.stopFlow(); },
  safety: function () { bridge.safetyPowerOff(); },
  save: function () { saveNow(true); },
  saveAs: function () {
    var name = document.getElementById('name').value;
    var msg = bridge.saveFlowNamed(flowJson(), name);
    if (name.trim()) flowName = name.trim();
    say(msg);
  },
  shelf: openShelf,
  closeShelf: closeShelfOverlay,
  report: openReport,
  closeReport: closeReport,
  export: function () {
    if (!shownReport) return;
    var msg = bridge.exportReport(JSON.stringify(shownReport));
    if (msg) document.getElementById('exportMsg').textContent = msg;
  }
};

/** Kotlin → page signals (AndroidBridge.wireSignals and dispatchExport). */
function __dispatchBridgeSignal(name, a, b, c) {
  switch (name) {
    case 'programOutput': say(a); break;
    case 'blockStarted': ws.highlightBlock(a); break;
    case 'runStateChanged':
      run.state = a; run.wait = '';
      if (a !== 'running' && a !== 'paused') ws.highlightBlock(null);
      break;
    case 'verdictChanged': run.verdict = a; break;
    case 'waitProgress': run.wait = a + ' ' + b.toFixed(1) + '/' + c + ' s'; break;
    case 'reportReady': shownReport = a; if (!document.getElementById('report').hidden) showReport(a); break;
    case 'languageChanged': setLanguage(a); break;
    case 'exportFinished': document.getElementById('exportMsg').textContent = a; say(a); break;
  }
  showStatus();
}

document.querySelectorAll('[data-act]').forEach(function (b) {
  b.addEventListener('click', function () { ACTIONS[b.dataset.act](); });
});
theme = JSON.parse(bridge.themeJson());
applyTheme(theme);
setLanguage(bridge.language());
ws = Blockly.inject('ws', { toolbox: toolbox(), theme: blocklyTheme(), media: 'media/', trashcan: true,
  zoom: { controls: true, startScale: 0.9 }, move: { scrollbars: true, drag: true, wheel: true } });
if (!loadFlow(JSON.parse(bridge.loadFlow()))) {
  Blockly.serialization.workspaces.load({ blocks: { blocks: [{ type: 'hub_start', x: 20, y: 20 }] } }, ws);
}
run.state = bridge.getRunState();
showStatus();

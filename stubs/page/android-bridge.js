// Stand-in for the app's AndroidBridge JS interface (bridge/AndroidBridge.kt), for the page check in headless Chromium: records every call in window.bridgeCalls and answers with fixed data.
(function () {
  var flow = { blocks: { languageVersion: 0, blocks: [{ type: 'hub_start', id: 'start', x: 30, y: 30, next: { block:
    { type: 'hub_power', id: 'power', fields: { CHANNEL: 'CH1', MODE: 'on' }, next: { block:
    { type: 'hub_wait', id: 'wait', fields: { SECONDS: 2 }, next: { block:
    { type: 'controls_if', id: 'if', extraState: { hasElse: true }, inputs: {
      IF0: { block: { type: 'hub_channel_state', fields: { CHANNEL: 'CH1', STATE: 'on' } } },
      DO0: { block: { type: 'hub_pass' } }, ELSE: { block: { type: 'hub_fail' } } } } } } } } } }] } };
  var report = { verdict: 'PASS', status: 'finished', errorReason: '', elapsed: 2.1, events: ['开始运行', '判定 PASS'],
    eventLog: [], startedAt: '2026-01-01T10:00:00Z', finishedAt: '2026-01-01T10:00:02Z', blockCount: 5 };
  var answers = {
    themeJson: '{}', language: 'en', getRunState: 'idle', getVerdict: '未判定', loadFlow: JSON.stringify({ name: 'demo', json: JSON.stringify(flow) }),
    checkFlow: '{"valid":true,"errors":[],"blockCount":6}', listFlows: '["demo"]', getLastReport: JSON.stringify(report),
    getHistory: JSON.stringify([report]), getEvents: '[]', saveFlow: 'saved', saveFlowNamed: 'saved', exportReport: ''
  };
  answers.loadFlowByName = answers.loadFlow;
  window.bridgeCalls = [];
  window.AndroidBridge = new Proxy({}, { get: function (_, name) {
    return function () {
      window.bridgeCalls.push(name + '(' + Array.prototype.map.call(arguments, function (a) { return typeof a === 'string' ? a.slice(0, 20) : a; }).join(',') + ')');
      return answers[name];
    };
  } });
})();

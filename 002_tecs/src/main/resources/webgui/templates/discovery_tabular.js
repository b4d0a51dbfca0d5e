Handlebars.templates = Handlebars.templates || {};
Handlebars.templates.discovery_tabular = Handlebars.compile(
    '<table class="discovery">' +
    '<tr><th>type</th><th>uri</th><th>context</th><th>version</th><th>uuid</th><th>last seen</th></tr>' +
    '{{#each services}}' +
    '<tr><td>{{type}}</td><td>{{uri}}</td><td>{{context}}</td><td>{{version}}</td><td>{{uuid}}</td><td>{{time lastSeen}}</td></tr>' +
    '{{else}}<tr><td colspan="6">no service discovered</td></tr>' +
    '{{/each}}' +
    '</table>');

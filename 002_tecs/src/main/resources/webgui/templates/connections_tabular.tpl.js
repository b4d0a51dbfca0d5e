Handlebars.templates = Handlebars.templates || {};
Handlebars.templates.connections_tabular = Handlebars.compile(
    '<table class="connections">' +
    '<tr><th>client</th><th>connection</th><th>connected since</th><th>MB sent</th><th>MB received</th><th>events</th><th></th></tr>' +
    '{{#each connections}}' +
    '<tr><td>{{client_name}}<br><small>{{client_id}}</small></td><td>{{connection_info}}</td>' +
    '<td>{{time created}}</td><td>{{mbytes mbytes_sent}}</td><td>{{mbytes mbytes_recv}}</td>' +
    '<td>{{> events}}</td>' +
    '<td><button class="kick" data-client-id="{{client_id}}">Kick</button></td></tr>' +
    '{{else}}<tr><td colspan="7">no client connected</td></tr>' +
    '{{/each}}' +
    '</table>');

Handlebars.templates = Handlebars.templates || {};
Handlebars.templates.events = Handlebars.compile(
    '<table class="events">' +
    '<tr><th>topic</th><th>sent</th><th>received</th><th>subscribed</th></tr>' +
    '{{#each events}}' +
    '<tr><td>{{@key}}</td><td>{{sent}}</td><td>{{recv}}</td><td>{{#if subscribed}}yes{{else}}no{{/if}}</td></tr>' +
    '{{/each}}' +
    '</table>');
Handlebars.registerPartial('events', Handlebars.templates.events);

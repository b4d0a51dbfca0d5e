Handlebars.templates = Handlebars.templates || {};
Handlebars.templates.meta = Handlebars.compile(
    '<span>host <b>{{host}}</b></span> ' +
    '<span>version <b>{{version.major}}.{{version.minor}}.{{version.patch}}</b></span> ' +
    '<span>uptime <b>{{duration uptime}}</b></span> ' +
    '<span>context <b>/{{context}}</b></span>');

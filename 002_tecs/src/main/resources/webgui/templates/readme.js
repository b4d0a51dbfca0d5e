Handlebars.templates = Handlebars.templates || {};
Handlebars.templates.readme = Handlebars.compile(
    '<h2>Readme</h2><div class="readme">{{{content}}}</div>');

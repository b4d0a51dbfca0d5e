// Fills the page from the server's REST resources and refreshes it every two seconds.
var REFRESH_MS = 2000;

Handlebars.registerHelper('time', function (millis) {
    return new Date(millis).toLocaleString();
});
Handlebars.registerHelper('mbytes', function (mb) {
    return mb.toFixed(3);
});
Handlebars.registerHelper('duration', function (millis) {
    var s = Math.floor(millis / 1000);
    return Math.floor(s / 3600) + 'h ' + Math.floor(s / 60) % 60 + 'm ' + s % 60 + 's';
});

function show(resource, template, target) {
    $.getJSON(resource, function (data) {
        $(target).html(Handlebars.templates[template](data));
    });
}

function refresh() {
    show('rest/meta', 'meta', '#meta');
    show('rest/connections', 'connections_tabular', '#connections');
    show('rest/discovery', 'discovery_tabular', '#discovery');
}

function kick(clientId) {
    $.ajax({
        url: 'rest/kick',
        type: 'POST',
        contentType: 'application/json',
        data: JSON.stringify({client_id: clientId})
    }).always(refresh);
}

$(function () {
    $.get('readme.html', function (content) {
        $('#readme').html(Handlebars.templates.readme({content: content}));
    }, 'text');
    $('#connections').on('click', 'button.kick', function () {
        kick($(this).attr('data-client-id'));
    });
    refresh();
    setInterval(refresh, REFRESH_MS);
});

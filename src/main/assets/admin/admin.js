// Calls the admin API with the page's token and shows each answer.
var output = document.getElementById('output');
var tokenField = document.getElementById('token');

document.querySelectorAll('button[data-path]').forEach(function (button) {
    button.addEventListener('click', function () {
        var path = button.dataset.path;
        var field = button.dataset.field;
        var init = {method: button.dataset.method, headers: {'x-admin-token': tokenField.value}};
        if (field) {
            var body = {};
            body[field] = document.getElementById(field).value;
            init.headers['content-type'] = 'application/json';
            init.body = JSON.stringify(body);
        }
        fetch(path, init).then(function (response) {
            return response.text().then(function (text) {
                if (response.ok && path === '/api/token/refresh') {
                    tokenField.value = JSON.parse(text).token;
                }
                output.textContent = response.status + ' ' + text;
            });
        }).catch(function (error) {
            output.textContent = 'Error: ' + error;
        });
    });
});

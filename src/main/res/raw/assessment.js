/*
 * Script of an assessment question page (AssessmentQuestionsViewPagerAdapter).
 * Reads the question from #question_text (data-id, data-type, data-number) and reports the
 * user's answer through the TestJsInterface bridge:
 *   updateUserSelectedOptions(qDataNumber, qId, qType, answerJsonArray)
 *   uploadSubjectiveQuizAnswerFile(qDataNumber, qId, qType, answerJsonArray or "")
 *   removeSubjectiveQuizAnswerFile(qId)
 *   openImageZoomer(src), openTableZoomer(tableHtml)
 * Answers: objective [optionId]; multichoice [optionId, ...]; numerical and subjective [text];
 * match [optionId + chosen values, ...] in option order. In solution mode (#solution_text
 * present) nothing can be changed.
 */

function questionInfo() {
    var q = document.getElementById("question_text");
    return {
        number: q.getAttribute("data-number"),
        id: q.getAttribute("data-id"),
        type: q.getAttribute("data-type")
    };
}

function sendAnswer(answers) {
    var q = questionInfo();
    TestJsInterface.updateUserSelectedOptions(q.number, q.id, q.type, JSON.stringify(answers));
}

function optionsOf(container) {
    return container.querySelectorAll(".option[data-id]");
}

function markOption(option, selected) {
    var count = option.querySelector(".option-count");
    if (selected) {
        option.classList.add("checked");
        if (count) {
            count.classList.remove("bg-red");
            count.classList.add("bg-green");
        }
    } else {
        option.classList.remove("checked");
        if (count) {
            count.classList.remove("bg-green");
        }
    }
}

function setUpChoiceQuestion(container, multiple) {
    var options = optionsOf(container);
    for (var i = 0; i < options.length; i++) {
        options[i].addEventListener("click", function (event) {
            if (event.target.tagName === "IMG" || event.target.closest("table")) {
                return;
            }
            var option = this;
            var wasSelected = option.classList.contains("checked");
            if (!multiple) {
                for (var j = 0; j < options.length; j++) {
                    markOption(options[j], false);
                }
            }
            markOption(option, !wasSelected);
            var answers = [];
            for (var k = 0; k < options.length; k++) {
                if (options[k].classList.contains("checked")) {
                    answers.push(options[k].getAttribute("data-id"));
                }
            }
            sendAnswer(answers);
        });
    }
}

function setUpMatchQuestion(container, button) {
    var selects = container.querySelectorAll("select");
    for (var i = 0; i < selects.length; i++) {
        selects[i].addEventListener("change", function () {
            button.disabled = false;
        });
    }
    button.addEventListener("click", function () {
        var options = optionsOf(container);
        var answers = [];
        var anyChosen = false;
        for (var j = 0; j < options.length; j++) {
            var chosen = "";
            var select = options[j].querySelector("select");
            if (select) {
                for (var k = 0; k < select.options.length; k++) {
                    if (select.options[k].selected) {
                        chosen += select.options[k].value;
                    }
                }
            }
            if (chosen.length > 0) {
                anyChosen = true;
            }
            answers.push(options[j].getAttribute("data-id") + chosen);
        }
        sendAnswer(anyChosen ? answers : []);
        button.disabled = true;
    });
}

function setUpTextQuestion(container, button) {
    var field = container.querySelector("textarea") || container.querySelector("input[type=text]");
    if (!field) {
        return;
    }
    field.addEventListener("input", function () {
        button.disabled = false;
    });
    button.addEventListener("click", function () {
        var text = field.value.trim();
        sendAnswer(text.length > 0 ? [text] : []);
        button.disabled = true;
    });

    var upload = container.querySelector(".upload-button");
    if (upload) {
        upload.addEventListener("click", function () {
            var q = questionInfo();
            var text = field.value.trim();
            TestJsInterface.uploadSubjectiveQuizAnswerFile(q.number, q.id, q.type,
                text.length > 0 ? JSON.stringify([text]) : "");
        });
    }
    var remove = container.querySelector(".remove-button");
    if (remove) {
        remove.addEventListener("click", function () {
            TestJsInterface.removeSubjectiveQuizAnswerFile(questionInfo().id);
        });
    }
}

function setUpZoomers() {
    var images = document.querySelectorAll("img");
    for (var i = 0; i < images.length; i++) {
        images[i].addEventListener("click", function (event) {
            event.stopPropagation();
            TestJsInterface.openImageZoomer(this.getAttribute("src"));
        });
    }
    var tables = document.querySelectorAll("table");
    for (var j = 0; j < tables.length; j++) {
        tables[j].addEventListener("click", function (event) {
            if (event.target.tagName === "IMG") {
                return;
            }
            event.stopPropagation();
            TestJsInterface.openTableZoomer(this.outerHTML);
        });
    }
}

document.addEventListener("DOMContentLoaded", function () {
    if (!window.TestJsInterface) {
        return;
    }
    setUpZoomers();

    if (document.getElementById("solution_text") || !document.getElementById("question_text")) {
        return;
    }
    var container = document.getElementById("option_text");
    if (!container) {
        return;
    }
    var type = questionInfo().type;
    var button = container.querySelector(".match-ok-button");

    if (type === "objective") {
        setUpChoiceQuestion(container, false);
    } else if (type === "multichoice") {
        setUpChoiceQuestion(container, true);
    } else if (type === "match" && button) {
        setUpMatchQuestion(container, button);
    } else if ((type === "numerical" || type === "subjective") && button) {
        setUpTextQuestion(container, button);
    }
});

console.log("placeholder game loaded");

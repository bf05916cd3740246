<!doctype html>
<html lang="en">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>SignMixer</title>
<style>
html, body { margin: 0; height: 100%; overflow: hidden; background: #101b16; color: #cdddc9; font-family: sans-serif; }
#pairing { height: 100%; display: flex; flex-direction: column; align-items: center; justify-content: center; text-align: center; font-size: 28px; }
#code { font-size: 96px; letter-spacing: 12px; color: #ffffff; }
#poster { width: 100%; height: 100%; object-fit: contain; }
#dialog { position: fixed; left: 50%; bottom: 32px; transform: translateX(-50%); padding: 16px 28px; border-radius: 8px; background: #23352c; font-size: 22px; }
[hidden] { display: none !important; }
</style>
</head>
<body>
<section id="pairing">
<p>Open SignMixer on your phone and enter this code to pair this TV.</p>
<div id="code">…</div>
</section>
<img id="poster" alt="" hidden>
<div id="dialog" role="alertdialog" hidden></div>
<script src="player.js"></script>
</body>
</html>
